/*
 * Swing window whose constructor plays a whole match. It waits for the bots to connect and runs
 * cycles until one wins or the cycle limit runs out. Then it tells every bot the winner, can write
 * a log, and shows a summary. Since the constructor holds its thread for the whole match, Reset
 * builds the next Main on a new thread.
 */
package game;

import game.entities.Bot;
import game.enums.FruitType;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.time.Instant;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class Main extends JFrame {

    private Game game;

    private Main() throws IOException {
        super("AI981 Project Server vFF");
        getContentPane().setPreferredSize(new Dimension(Settings.windowWidth, Settings.windowHeight));
        JMenuBar menuBar = new JMenuBar();
        JMenu menu = new JMenu("Menu");
        JMenuItem resetGame = new JMenuItem("Reset");
        // Reset closes the old window and bot sockets, then reloads settings before starting a new
        // match.
        resetGame.addActionListener(e -> new Thread(() -> {
            try {
                dispose();
                if (game != null) {
                    for (Bot b: game.getBots()) {
                        b.close();
                    }
                }
                Settings.loadSettings();
                new Main();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }).start());
        menu.add(resetGame);
        menuBar.add(menu);
        setJMenuBar(menuBar);
        JTextArea statusText = new JTextArea("WAITING FOR PLAYERS");
        statusText.setEditable(false);
        add(statusText);
        pack();
        setResizable(false);
        // In headless mode the window stays hidden, but the match still runs.
        setVisible(!Settings.headless);
        setDefaultCloseOperation(EXIT_ON_CLOSE);

        // Blocks until every bot has connected.
        game = new Game(Settings.boardSize, Settings.botCount,
                Settings.initialFruitCount, Settings.wallCount,
                Settings.fruitGenerationProbability, Settings.maxTurns, Settings.decisionTimeLimit);
        statusText.setVisible(false);
        Bot winner = null;
        int turnsLeft = Settings.maxTurns;
        // turnsLeft counts cycles, and each cycle moves every bot once: maxTurns 30 with 2 bots
        // allows up to 60 moves. An IOException in a cycle is printed and play goes on.
        while (winner == null && turnsLeft-- > 0) {
            try {
                winner = game.runCycle(this);
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                Thread.sleep(Settings.cycleSleepTime);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // With no winner the highest score wins, and ties go to the lowest id.
        if (winner == null) {
            winner = game.getHighestScoreBot();
        }
        for (Bot b: game.getBots()) {
            b.sendWinner(winner);
            b.sendGameData(game);
        }
        System.out.println("WINNER " + winner.getChar());
        // The name is the current UTC instant in ISO-8601 form, with colons turned into dashes so
        // the name is valid as a file name on Windows.
        Instant instant = new Timestamp(System.currentTimeMillis()).toInstant();
        if (Settings.writeLog) {
            game.writeLog(new File(instant.toString().replace(':', '-') + ".txt"), winner.getId());
        }
        // Headless runs end the process here, so they skip the summary screen.
        if (Settings.headless) {
            System.exit(0);
        }
        getGraphics().clearRect(0, 0, getWidth(), getHeight());
        statusText.setText("WINNER: PLAYER " + winner.getChar() + "\nIN " + game.getTurnNumber()
                + " TURNS" + "\nWITH SCORE = " + winner.getScore()
                + "\nAPPLES = " + winner.getFruitCount(FruitType.APPLE) + "\nBANANA = " + winner.getFruitCount(FruitType.BANANA)
                + "\nCHERRY = " + winner.getFruitCount(FruitType.CHERRY) + "\nORANGE = " + winner.getFruitCount(FruitType.ORANGE)
                + "\nWATERMELON = " + winner.getFruitCount(FruitType.WATERMELON));
        statusText.setVisible(true);
    }

    public static void main(String[] args)  {
        try {
            // Uses the GTK look and feel when it is installed. If setting it throws, the empty
            // catch ends main and no game starts.
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("com.sun.java.swing.plaf.gtk.GTKLookAndFeel".equals(info.getClassName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
            Settings.loadSettings();
            new Main();
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException | UnsupportedLookAndFeelException e) {
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
