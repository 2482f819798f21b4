/*
 * End-to-end tests that run the game server against two scripted bot clients over its socket
 * protocol, plus tests that drive a Game directly. Clients connect to port 9898, retrying until
 * the server listens, and are stored by the id the server sends them. Window tests start the
 * server on its own thread, wait for its waiting window, then play both bots at once. Settings
 * come from settings.txt in the working directory, so each test writes that file first. Direct
 * tests build an empty Game, place entities through its private board field, and queue both moves
 * before each runCycle.
 */
package game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import game.entities.Bot;
import game.entities.Entity;
import game.entities.Fruit;
import game.entities.Wall;
import game.enums.FruitType;

import java.awt.Dimension;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

// Runs in target/ (see pom.xml), under a display.
@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class GameTest {

    /** A player's bot program: the client end of the protocol. */
    static class Client {
        final DataInputStream in;
        final DataOutputStream out;
        /**
         * The greeting split on commas: id, bot count, board size and turn limit, as the expected
         * "0,2,5,3" for boardSize 5 and maxTurns 3 shows.
         */
        final String[] initial;
        final List<String> received = new ArrayList<>();
        /**
         * Set only when play returns, so it is null until the game is over.
         */
        String winner;

        Client() throws Exception {
            Socket socket = null;
            // The server may not be listening yet because it starts on another thread or process,
            // so refused connections are retried every 20 ms.
            while (socket == null) {
                try {
                    socket = new Socket("localhost", 9898);
                } catch (ConnectException e) {
                    Thread.sleep(20);
                }
            }
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
            initial = in.readUTF().split(",");
        }

        // answers every turn with the move until the winner is announced; returns "WINNER c"
        String play(String move) throws IOException {
            while (true) {
                String data = in.readUTF();
                received.add(data);
                // After the first line come one line per bot, the count taken from the greeting.
                for (int i = 0; i < Integer.parseInt(initial[1]); i++) {
                    received.add(in.readUTF());
                }
                // A game-over message carries one line more than a turn, so the extra line is read
                // too and the whole message lands in received.
                if (data.startsWith("WINNER")) {
                    received.add(in.readUTF());
                    return winner = data;
                }
                // Sent only on a turn; after the winner no answer is written.
                out.writeUTF(move);
            }
        }
    }

    static Client[] join() throws Exception {
        Client[] clients = new Client[2];
        for (int i = 0; i < 2; i++) {
            Client c = new Client();
            // Stored by the id the server assigned, not by connection order, so clients[0] is
            // always bot 0.
            clients[Integer.parseInt(c.initial[0])] = c;
        }
        return clients;
    }

    // two bots join and play to the end, bot 0 going right, bot 1 left; both must be told the same winner
    static Client[] joinAndPlay() throws Exception {
        Client[] bots = join();
        // Each play blocks on reads until the server sends, so bot 1 plays on its own thread while
        // bot 0 plays here; run one after the other, the game would stall.
        Future<String> winner = Executors.newSingleThreadExecutor().submit(() -> bots[1].play("LEFT"));
        assertEquals(bots[0].play("RIGHT"), winner.get());
        return bots;
    }

    Client[] clients;

    // a game on an empty board: bots only, no walls, no fruit, none generated
    Game emptyGame(int boardSize, int decisionTimeLimit) throws Exception {
        // The constructor does not return until both bots have joined, so it runs on another
        // thread while join connects them here.
        Future<Game> game = Executors.newSingleThreadExecutor()
                .submit(() -> new Game(boardSize, 2, 0, 0, 0, 10, decisionTimeLimit));
        clients = join();
        return game.get();
    }

    static Entity[][] board(Game game) throws Exception {
        // The board is private, so reflection hands tests the array to place walls and fruit on;
        // board[row][col] matches boardString index row * size + col.
        Field f = Game.class.getDeclaredField("board");
        f.setAccessible(true);
        return (Entity[][]) f.get(game);
    }

    static JFrame frame() {
        JFrame frame = new JFrame();
        frame.getContentPane().setPreferredSize(new Dimension(300, 400));
        frame.pack();
        return frame;
    }

    Bot cycle(Game game, String move0, String move1) throws IOException {
        // Both moves are written before runCycle, so they are already waiting when the server
        // reads them; runCycle returns the winning bot or null.
        clients[0].out.writeUTF(move0);
        clients[1].out.writeUTF(move1);
        return game.runCycle(frame());
    }

    static void writeSettings(String settings) throws IOException {
        String defaults = "windowWidth 300, windowHeight 400, botCount 2, cycleSleepTime 0, initialFruitCount 1, wallCount 2, "
                + "decisionTimeLimit 2000, headless 0, writeLog 0, ";
        // Defaults come first and the test's entries after them, one "key value" per line; a later
        // duplicate such as writeLog 1 takes effect, as the log tests rely on.
        Files.writeString(Path.of("settings.txt"), (defaults + settings).replace(", ", "\n"));
    }

    static Main waitingWindow() throws InterruptedException {
        while (true) {
            for (Frame f : Frame.getFrames()) {
                // Polls every 20 ms until a showing Main has the expected title and its first
                // component reads the waiting text.
                if (f instanceof Main && f.isShowing() && f.getTitle().equals("AI981 Project Server vFF")
                        && ((JTextArea) ((Main) f).getContentPane().getComponent(0)).getText().equals("WAITING FOR PLAYERS")) {
                    return (Main) f;
                }
            }
            Thread.sleep(20);
        }
    }

    // starts a game in a new window, plays it with two bots; returns the window once the game is over
    static Main playInWindow(Runnable start, Client[] bots) throws Exception {
        Thread server = new Thread(start);
        // The start action does not return until the game ends, so it gets its own thread, which
        // is joined once both bots are done.
        server.start();
        Main window = waitingWindow();
        // An empty task that completes shows the event thread is not blocked while the server
        // waits for players.
        SwingUtilities.invokeAndWait(() -> { }); // the window answers while the server waits
        // Results go into the caller's array because the return value is the window.
        System.arraycopy(joinAndPlay(), 0, bots, 0, 2);
        server.join();
        return window;
    }

    static String[] logs() {
        // Log files are names of four digits, a dash, and an ending of Z.txt; the tests treat the
        // last one in sorted order as the newest.
        String[] logs = new File(".").list((dir, name) -> name.matches("\\d{4}-.*Z\\.txt"));
        Arrays.sort(logs);
        return logs;
    }

    @Test
    void serverWaitsForBotsPlaysAndAnnouncesTheWinner() throws Exception {
        writeSettings("boardSize 5, maxTurns 3, writeLog 1");
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard output is captured to check the printed moves and winner, and is restored in
        // finally even if the game fails.
        System.setOut(new PrintStream(printed, true));
        Client[] bots = new Client[2];
        Main window;
        try {
            window = playInWindow(() -> Main.main(new String[0]), bots);
        } finally {
            System.setOut(stdout);
        }
        assertEquals(new Dimension(300, 400), window.getContentPane().getSize());
        assertEquals("Menu", window.getJMenuBar().getMenu(0).getText());
        assertEquals("0,2,5,3", String.join(",", bots[0].initial));
        assertEquals("1,2,5,3", String.join(",", bots[1].initial));
        String board = bots[0].received.get(0);
        // A 5 by 5 board gives 25 characters, with bot 0 in the first cell and bot 1 in the last.
        assertEquals(25, board.length());
        assertEquals('0', board.charAt(0));
        assertEquals('1', board.charAt(24));
        assertEquals("0", bots[0].received.get(1));
        String winner = bots[0].winner;
        // Bot 0 always answers RIGHT, so its move must show up in the printed output.
        assertTrue(printed.toString().contains("0 RIGHT"));
        assertTrue(printed.toString().contains(winner));
        assertTrue(((JTextArea) window.getContentPane().getComponent(0)).getText()
                .startsWith(winner.replace("WINNER ", "WINNER: PLAYER ") + "\nIN "));
        String[] logs = logs();
        assertTrue(Files.readString(Path.of(logs[logs.length - 1])).endsWith(winner));
        window.dispose();
    }

    @Test
    void resetRereadsSettingsAndPlaysANewGameInANewWindow() throws Exception {
        writeSettings("boardSize 5, maxTurns 1");
        Client[] bots = new Client[2];
        Main first = playInWindow(() -> Main.main(new String[0]), bots);
        Client firstBot = bots[0];
        writeSettings("boardSize 4");
        // The reset menu item is clicked on the event thread, which disposes the first window and
        // starts a new game.
        Main second = playInWindow(() -> SwingUtilities.invokeLater(first.getJMenuBar().getMenu(0).getItem(0)::doClick), bots);
        assertNotSame(first, second);
        assertFalse(first.isDisplayable());
        // A read of -1 means the server closed the first bot's connection.
        assertEquals(-1, firstBot.in.read());
        // maxTurns is in neither the defaults nor the new file, so it keeps the 1 from the
        // previous load.
        assertEquals("0,2,4,1", String.join(",", bots[0].initial)); // maxTurns as before
        second.dispose();
    }

    @Test
    void settingsAreReadFromSettingsTxtOrLeftAtTheirDefaults() throws Exception {
        // A blank entry and a key with no value are both tolerated, and the parsed keys are still
        // applied.
        writeSettings(", maxTurns, boardSize 6, fruitGenerationProbability 0.5, writeLog 0, headless 1");
        Settings.loadSettings();
        assertEquals(6, Settings.boardSize);
        assertEquals(0.5, Settings.fruitGenerationProbability);
        assertFalse(Settings.writeLog);
        assertTrue(Settings.headless);
        Files.delete(Path.of("settings.txt"));
        PrintStream stderr = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed, true));
        try {
            Settings.loadSettings();
        } finally {
            System.setErr(stderr);
        }
        assertEquals("Settings file not found", printed.toString().trim());
        // With no file, an error is printed and the earlier values stay, so boardSize is still 6.
        assertEquals(6, Settings.boardSize);
    }

    @Test
    void headlessServerExitsAfterTheWinner() throws Exception {
        writeSettings("boardSize 5, maxTurns 2, headless 1, writeLog 1");
        int logCount = logs().length;
        Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", "classes", "game.Main").redirectErrorStream(true).start();
        try {
            Client[] bots = joinAndPlay();
            assertEquals(0, server.waitFor());
            assertTrue(new String(server.getInputStream().readAllBytes()).contains(bots[0].winner));
            assertEquals(logCount + 1, logs().length);
        } finally {
            // Stops the process if an assertion or the game fails.
            server.destroy();
        }
    }

    @Test
    void movesAreBlockedByTheEdgeAWallOrABotAndCollectFruit() throws Exception {
        Game game = emptyGame(3, 2000);
        board(game)[0][1] = new Wall();
        board(game)[1][0] = new Fruit(FruitType.APPLE);
        // Bot 0 moves first. UP is stopped by the edge, so it stays at 0; bot 1 goes LEFT from 8
        // to 7, giving "0#.A...1.". RIGHT is then blocked by the wall while bot 1 goes UP to 4.
        // Finally bot 0 goes DOWN onto the apple at 3, and bot 1's LEFT is blocked by bot 0.
        assertNull(cycle(game, "UP", "LEFT"));
        assertEquals("0#.A...1.", game.boardString());
        cycle(game, "RIGHT", "UP");
        assertEquals("0#.A1....", game.boardString());
        cycle(game, "DOWN", "LEFT");
        assertEquals(".#.01....", game.boardString());
        assertEquals(1, game.getBots()[0].getFruitCount(FruitType.APPLE));
        File log = File.createTempFile("game", ".txt");
        game.writeLog(log, 1);
        List<String> lines = Files.readAllLines(log.toPath());
        assertEquals(6 * 6 + 1, lines.size());
        assertEquals(List.of("--------------------5--------------------", ".#.", "01.", "...", "0 -119 A", "1 -120 "),
                lines.subList(30, 36));
        assertEquals("WINNER 1", lines.get(36));
    }

    @Test
    void aComboTakesTheLastFruitOfTheOtherBots() throws Exception {
        Game game = emptyGame(3, 2000);
        Bot[] bots = game.getBots();
        bots[0].addFruit(new Fruit(FruitType.APPLE));
        bots[0].addFruit(new Fruit(FruitType.BANANA));
        for (int i = 0; i < 3; i++) {
            bots[1].addFruit(new Fruit(FruitType.CHERRY));
        }
        // After an apple and then a banana, bot 0 holds a single fruit and no banana, while all
        // three of bot 1's cherries are kept.
        assertEquals(1, bots[0].getFruits().length);
        assertEquals(0, bots[0].getFruitCount(FruitType.BANANA));
        assertEquals(3, bots[1].getFruitCount(FruitType.CHERRY));
        assertSame(bots[1], game.getHighestScoreBot());
    }

    @Test
    void aBotWinsWhenItMeetsAllThreeConstraints() throws Exception {
        Game game = emptyGame(3, 2000);
        Bot bot = game.getBots()[0];
        // With no fruit the score is -120; the expected scores then rise to -58, -17 and 14 as the
        // constraints are met one by one.
        assertEquals(-120, bot.getScore());
        for (FruitType type : FruitType.values()) {
            bot.addFruit(new Fruit(type));
        }
        assertFalse(bot.hasWon()); // bananas x2 > oranges, cherries + watermelons > apples
        assertEquals(12 - 40 - 30, bot.getScore());
        bot.addFruit(new Fruit(FruitType.ORANGE));
        assertFalse(bot.hasWon()); // cherries + watermelons > apples
        assertEquals(13 - 30, bot.getScore());
        bot.addFruit(new Fruit(FruitType.APPLE));
        assertTrue(bot.hasWon());
        assertEquals(14, bot.getScore());
        // A bot that has already won is returned from the very next cycle.
        assertSame(bot, cycle(game, "UP", "UP"));
    }

    @Test
    void aBotThatDoesNotAnswerInTimeGetsARandomMove() throws Exception {
        // Only bot 1 answers within the 100 ms limit; bot 0 still moves, since any move from its
        // corner leaves bot 1's path from 8 to 7 free.
        Game game = emptyGame(3, 100);
        clients[1].out.writeUTF("LEFT");
        assertNull(game.runCycle(frame()));
        assertEquals('1', game.boardString().charAt(7));
    }
}
