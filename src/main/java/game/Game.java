/*
 * Runs a grid game in which bot clients connect over TCP and take turns moving one cell at a time
 * to collect fruit, while walls and other bots block them. The constructor must connect every bot
 * before it builds the board, because board setup puts the bots into corners by id. Each runCycle
 * call asks the bots in id order for a move and applies it. After each move it records a text
 * snapshot of the board and scores, redraws the window and may spawn a fruit. The log lines pile
 * up in memory until writeLog writes them to a file.
 */
package game;

import game.entities.Bot;
import game.entities.Entity;
import game.entities.Fruit;
import game.entities.Wall;
import game.enums.Direction;
import game.enums.FruitType;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import javax.swing.JFrame;

public class Game {
    private Entity[][] board;
    private Bot[] bots; // indexed by id
    private double fruitGenerationProbability;
    private int lastFruitRow, lastFruitCol; // last generation position
    private int turnNumber;
    /**
     * The eight knight-move offsets used to walk the fruit spawn point around the board.
     */
    private int[][] steps = {{1, 2}, {2, 1}, {-1, -2}, {-2, -1}, {-1, 2}, {1, -2}, {-2, 1}, {2, -1}};
    private ArrayList<String> logLines;
    /**
     * One fruit per type, used only as icons beside each bot's per-type counts in the status area.
     */
    private Fruit[] statusFruits;

    /**
     * Bots are connected first because initBoard reads bots[i]; the spawn point starts on a random
     * cell.
     */
    Game(int boardSize, int botCount, int initialFruitCount, int wallCount, double fruitGenerationProbability, int maxTurns, int decisionTimeLimit) throws IOException {
        initBots(boardSize, botCount, maxTurns, decisionTimeLimit);
        initBoard(boardSize, botCount, initialFruitCount, wallCount);
        this.fruitGenerationProbability = fruitGenerationProbability;
        lastFruitRow = (int) (Math.random() * boardSize);
        lastFruitCol = (int) (Math.random() * boardSize);
        logLines = new ArrayList<>();
        statusFruits = new Fruit[FruitType.values().length];
        for (int i = 0; i < FruitType.values().length; i++) {
            statusFruits[i] = new Fruit(FruitType.values()[i]);
        }
    }

    /**
     * Drawing goes into an off-screen image that is copied to the frame in one call, so a
     * half-drawn grid never shows. gameY0 is the frame height minus the content height (title bar
     * and menu), which puts the square grid, as wide as the content pane, just below them; the
     * status area starts one pixel under the grid.
     */
    private void drawOnFrame(JFrame frame) {
        int gameAreaSize = frame.getContentPane().getWidth();
        int gameY0 = frame.getHeight()
                - frame.getContentPane().getHeight();
        int statusAreaY0 = gameY0 + gameAreaSize + 1;
        int statusAreaHeight = frame.getHeight() - gameAreaSize;
        Image bufferImage = frame.createImage(frame.getContentPane().getWidth(),
                frame.getHeight());
        Graphics buffer = bufferImage.getGraphics();
        drawGrid(buffer, 0, gameY0, gameAreaSize, gameAreaSize);
        drawStatus(buffer, 0, statusAreaY0, gameAreaSize, statusAreaHeight);
        frame.getGraphics().drawImage(bufferImage, 0, 0, frame);
    }

    // one move for each bot; returns the winner if any
    Bot runCycle(JFrame frame) throws IOException {
        // Each single bot move counts as a turn: logging, redrawing, fruit spawning and
        // turnNumber++ happen after every move. A win returns at once, so later bots in this cycle
        // don't move and that move spawns no fruit.
        for (Bot b: bots) {
            b.sendGameData(this);
            Direction direction = b.getMove();
            moveBot(b, direction);
            logCycle();
            System.out.println(b.getId() + " " + direction);
            drawOnFrame(frame);
            if (b.hasWon()) {
                return b;
            }
            generateNewFruit();
            turnNumber++;
        }
        return null;
    }

    /**
     * With the set probability, the spawn point takes up to eight knight steps, starting at the
     * offset chosen by turnNumber, and stops at the first free cell. The steps add up, so each
     * failed try moves the point further, and coordinates are kept even when they fall off the
     * board.
     */
    private void generateNewFruit() throws IOException {
        Random r = new Random();
        if (r.nextDouble() <= fruitGenerationProbability) {
            boolean canPlace = false;
            int i = 0;
            while (i < steps.length && !canPlace) {
                lastFruitRow += steps[(i + turnNumber) % steps.length][0];
                lastFruitCol += steps[(i + turnNumber) % steps.length][1];
                canPlace = lastFruitRow < board.length && lastFruitRow >= 0
                        && lastFruitCol < board.length && lastFruitCol >= 0
                        && board[lastFruitRow][lastFruitCol] == null;
                i++;
            }
            if (canPlace) {
                // Picks a type with probability in proportion to its score. The scores are summed,
                // n is drawn in [0, total), and each score is subtracted until n goes negative.
                // With scores 1, 2, 3: total 6; n = 4 gives 3, then 1, then -2, so the third type
                // is chosen.
                int n = 0;
                for (FruitType t: FruitType.values()) {
                    n += t.getScore();
                }
                n = r.nextInt(n);
                FruitType type = FruitType.BANANA;
                for (FruitType t: FruitType.values()) {
                    n -= t.getScore();
                    if (n < 0) {
                        type = t;
                        break;
                    }
                }
                board[lastFruitRow][lastFruitCol] = new Fruit(type);
                System.out.println("GENERATED " + type.toString() + " " + lastFruitRow + " " + lastFruitCol);
            }
        }
    }

    /**
     * Ties keep the earlier bot, since only a strictly higher score replaces it, so the lowest id
     * wins a tie; with no bots it returns null.
     */
    Bot getHighestScoreBot() {
        Bot highest = null;
        for (Bot b: bots) {
            if (highest == null || b.getScore() > highest.getScore()) {
                highest = b;
            }
        }
        return highest;
    }

    /**
     * Ids are shuffled so that the order of connection does not decide which bot gets which id and
     * corner. accept blocks until all botCount clients have connected on port 9898.
     */
    private void initBots(int boardSize, int botCount, int maxTurns, int decisionTimeLimit) throws IOException {
        ArrayList<Integer> n = new ArrayList<>();
        for (int i = 0; i < botCount; i++) {
            n.add(i);
        }
        Collections.shuffle(n);
        ServerSocket s = new ServerSocket(9898);
        bots = new Bot[botCount];
        while (n.size() > 0) {
            int id = n.remove(0);
            Socket socket = s.accept();
            // The read timeout in milliseconds bounds how long reading a bot's reply can wait.
            socket.setSoTimeout(decisionTimeLimit);
            bots[id] = new Bot(id, socket, this);
            bots[id].sendInitialData(boardSize, botCount, maxTurns);
        }
        s.close();
    }

    /**
     * Bots take corners by id: 0 top-left, 1 bottom-right, 2 bottom-left, 3 top-right, so there
     * are at most four bots. Walls come in point-symmetric pairs, so both corners see the same
     * layout. Fruit is placed on random empty cells anywhere.
     */
    private void initBoard(int boardSize, int botCount, int initialFruitCount, int wallCount) throws IOException {
        board = new Entity[boardSize][boardSize];
        int corners[][] = {{0,0}, {boardSize-1,boardSize-1}, {boardSize-1,0}, {0,boardSize-1}};
        for (int i = 0; i < botCount; i++) {
            int row = corners[i][0], col = corners[i][1];
            board[row][col] = bots[i];
            bots[i].setPosition(row, col);
        }
        Random r = new Random();
        for (int k = 0; k < wallCount; k++) {
            int i, j;
            do {
                // Gives 1..boardSize-1, so row 0 and column 0 never get a wall. On an 8-board,
                // (2,5) pairs with (5,2). On an odd board the centre cell is its own mirror and
                // gets a single wall.
                i = r.nextInt(boardSize - 1) + 1;
                j = r.nextInt(boardSize - 1) + 1;
            }
            while (board[i][j] != null || board[boardSize - 1 - i][boardSize - 1 - j] != null);
            board[i][j] = new Wall();
            board[boardSize - 1 - i][boardSize - 1 - j] = new Wall();
        }
        for (FruitType type: FruitType.values()) {
            for (int k = 0; k < initialFruitCount; k++) {
                int i, j;
                do {
                    i = r.nextInt(boardSize);
                    j = r.nextInt(boardSize);
                }
                while (board[i][j] != null);
                board[i][j] = new Fruit(type);
            }
        }
    }

    private void drawGrid(Graphics g, int x0, int y0, int width, int height) {
        g.setColor(Color.WHITE);
        g.fillRect(x0, y0, width, height);
        g.setColor(Color.BLACK);
        // Cell size uses integer division: 600 pixels over 8 cells gives 75.
        int dw = width / board.length;
        int dh = height / board.length;
        for (int i = 0; i < board.length; i++) {
            for (int j = 0; j < board.length; j++) {
                int x = x0 + j * dw;
                int y = y0 + i * dh;
                g.drawRect(x, y, dw, dh);
                if (board[i][j] != null) {
                    board[i][j].draw(g, x, y, dw, dh);
                }
            }
        }
    }

    /**
     * Draws one row per bot with d = width/15 (40 for 600 pixels): the bot icon, its score, its
     * last three fruits with the oldest first, then each fruit type's icon and that bot's count.
     * Text uses a font half a cell high, with its baseline one font height below the row top.
     */
    private void drawStatus(Graphics g, int x0, int y0, int width, int height) {
        Color c = g.getColor();
        g.setColor(Color.WHITE);
        g.fillRect(x0, y0, width, height);
        g.setColor(c);
        for (int i = 0; i < bots.length; i++) {
            int d = width / 15;
            int x = x0;
            int y = (y0 + i * d);
            bots[i].draw(g, x, y, d, d);
            x += d;
            g.setFont(new Font("Serif", Font.PLAIN, d / 2));
            int sh = g.getFontMetrics().getHeight();
            g.drawString(" " + bots[i].getScore() + " ", x, y + sh);
            x += g.getFontMetrics().stringWidth(" " + bots[i].getScore() + " ");
            if (bots[i].getFruits().length >= 3) {
                bots[i].getFruits()[bots[i].getFruits().length - 3].draw(g, x, y, d, d);
            }
            x += d;
            if (bots[i].getFruits().length >= 2) {
                bots[i].getFruits()[bots[i].getFruits().length - 2].draw(g, x, y, d, d);
            }
            x += d;
            if (bots[i].getFruits().length >= 1) {
                bots[i].getFruits()[bots[i].getFruits().length - 1].draw(g, x, y, d, d);
            }
            x += d;
            for (int j = 0; j < statusFruits.length; j++) {
                statusFruits[j].draw(g, x, y, d, d);
                x += d;
                g.drawString(" " + bots[i].getFruitCount(statusFruits[j].getType()) + " ", x, y + sh);
                x += g.getFontMetrics().stringWidth(" " + bots[i].getFruitCount(statusFruits[j].getType()) + " ");
            }
        }
    }

    /**
     * An illegal move is ignored: the bot stays where it is, but the move still counts as its
     * turn.
     */
    private void moveBot(Bot bot, Direction direction) {
        if (canMove(bot, direction)) {
            updateBotPosition(bot, direction);
        }
    }

    /**
     * The target cell must be on the board and hold neither a wall nor a bot; empty cells and
     * fruit are allowed. Any other direction value returns false.
     */
    private boolean canMove(Bot bot, Direction direction) {
        int i = bot.getRow(), j = bot.getCol();
        int n = board.length;
        if (direction == Direction.UP) {
            return i > 0 && !(board[i - 1][j] instanceof Wall) && !(board[i - 1][j] instanceof Bot);
        }
        else if (direction == Direction.DOWN) {
            return i < n - 1 && !(board[i + 1][j] instanceof Wall) && !(board[i + 1][j] instanceof Bot);
        }
        else if (direction == Direction.LEFT) {
            return j > 0 && !(board[i][j - 1] instanceof Wall) && !(board[i][j - 1] instanceof Bot);
        }
        else if (direction == Direction.RIGHT) {
            return j < n - 1 && !(board[i][j + 1] instanceof Wall) && !(board[i][j + 1] instanceof Bot);
        }
        return false;
    }

    private void updateBotPosition(Bot bot, Direction direction) {
        int destRow = bot.getRow(), destCol = bot.getCol();
        if (direction == Direction.UP) destRow--;
        if (direction == Direction.DOWN) destRow++;
        if (direction == Direction.LEFT) destCol--;
        if (direction == Direction.RIGHT) destCol++;
        // The fruit must be taken before the bot overwrites its cell.
        if (board[destRow][destCol] instanceof Fruit) {
            bot.addFruit((Fruit) board[destRow][destCol]);
        }
        board[destRow][destCol] = bot;
        // This clears the old cell using the position from before the move, so it must run before
        // setPosition.
        board[bot.getRow()][bot.getCol()] = null;
        bot.setPosition(destRow, destCol);
    }

    /**
     * Row-major, one character per cell with no separators and '.' for empty, so an 8-board gives
     * 64 characters.
     */
    public String boardString() {
        String s = "";
        for (int i = 0; i < board.length; i++) {
            for (int j = 0; j < board.length; j++) {
                s = s.concat((board[i][j] != null) ? board[i][j].getChar() + "" : ".");
            }
        }
        return s;
    }

    public Bot[] getBots() {
        return bots;
    }

    /**
     * Each block holds a dashed header with the turn number, one line per board row, and then an
     * "id score fruits" line per bot.
     */
    private void logCycle() {
        logLines.add("--------------------" + turnNumber + "--------------------");
        for (int i = 0; i < board.length; i++) {
            String s = "";
            for (int j = 0; j < board.length; j++) {
                s = s.concat((board[i][j] != null) ? board[i][j].getChar() + "" : ".");
            }
            logLines.add(s);
        }
        for (Bot bot: bots) {
            String fs = "";
            for (Fruit f: bot.getFruits()) {
                fs = fs.concat(f.getChar() + "");
            }
            logLines.add(bot.getId() + " " + bot.getScore() + " " + fs);
        }
    }

    public void writeLog(File f, int winnerID) throws IOException {
        FileWriter writer = new FileWriter(f);
        for (String line: logLines) {
            writer.write(line + System.lineSeparator());
        }
        // The WINNER line comes last and has no line separator after it.
        writer.write("WINNER " + winnerID);
        writer.flush();
    }

    public int getTurnNumber() {
        return turnNumber;
    }
}
