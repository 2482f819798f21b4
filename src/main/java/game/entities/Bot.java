/*
 * Represents one connected player: it keeps the fruits it has collected in order, plus a tally per
 * type, talks to a client over a socket in UTF strings, and draws itself on the board. Fruits come
 * in through addFruit, where three fruits of the same type in a row take the last fruit from every
 * other bot in the game. The client gets a comma-separated header, then board and fruit messages,
 * then a winner line, and sends back moves as direction names. hasWon and getScore check the tally
 * against three fruit-mix constraints.
 */
package game.entities;

import game.Game;
import game.enums.Direction;
import game.enums.FruitType;

import java.awt.Graphics;
import java.awt.Image;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class Bot extends Entity {

    private int id;
    private int row, col;
    /**
     * Kept in pickup order; the combo check and removeLastFruit both act on its tail, and
     * fruitCounts must stay in step with it.
     */
    private ArrayList<Fruit> fruits;
    private DataInputStream input;
    private DataOutputStream output;
    private Image image;
    private Map<FruitType, Integer> fruitCounts;
    private Game game;

    public Bot(int id, Socket socket, Game game) throws IOException {
        this.id = id;
        fruits = new ArrayList<Fruit>();
        // Every type starts at zero, so later get calls never return null when unboxed.
        fruitCounts = new HashMap<FruitType, Integer>();
        for (FruitType type : FruitType.values()) {
            fruitCounts.put(type, 0);
        }
        // The image is looked up relative to this class's package, e.g. id 3 loads
        // images/bot3.png.
        image = ImageIO.read(getClass().getResource("images/bot" + id + ".png"));
        input = new DataInputStream(socket.getInputStream());
        output = new DataOutputStream(socket.getOutputStream());
        this.game = game;
    }

    public void addFruit(Fruit f) {
        fruits.add(f);
        fruitCounts.put(f.getType(), fruitCounts.get(f.getType()) + 1);
        // A combo fires on every addition while the last three match, so a fourth apple after
        // three apples takes fruit from the others again.
        if (hasCombo()) {
            for (Bot b : game.getBots()) {
                // Only other bots lose a fruit; a bot with no fruits stays unchanged.
                if (b.getId() != this.id) {
                    b.removeLastFruit();
                }
            }
        }
    }

    private boolean hasCombo() {
        if (fruits.size() < 3) {
            return false;
        }
        FruitType f1 = fruits.get(fruits.size() - 1).getType();
        FruitType f2 = fruits.get(fruits.size() - 2).getType();
        FruitType f3 = fruits.get(fruits.size() - 3).getType();
        return (f1 == f2 && f2 == f3);
    }

    public void removeLastFruit() {
        if (fruits.size() > 0) {
            Fruit removed = fruits.remove(fruits.size() - 1);
            fruitCounts.put(removed.getType(), fruitCounts.get(removed.getType()) - 1);
        }
    }

    // Returns true if the bot has won the game, i.e. it has satisfied all three
    // constraints.
    public boolean hasWon() {
        return hasAllFruitTypes() && satisfiedConstraint2() && satisfiedConstraint3();
    }

    private boolean hasAllFruitTypes() {
        for (FruitType type : FruitType.values()) {
            if (fruitCounts.get(type) == 0) {
                return false;
            }
        }
        return true;
    }

    // Returns true if the bot has satisfied the second constraint, i.e. it has
    // at least one banana and one orange, and twice the number of bananas is at
    // most the number of oranges.
    private boolean satisfiedConstraint2() {
        // Example: one banana and one orange fails because 2 exceeds 1; one banana and two oranges
        // passes.
        return (fruitCounts.get(FruitType.BANANA) > 0 && fruitCounts.get(FruitType.ORANGE) > 0)
                && fruitCounts.get(FruitType.BANANA) * 2 <= fruitCounts.get(FruitType.ORANGE);
    }

    // Returns true if the bot has satisfied the third constraint, i.e. it has
    // at least one cherry, one watermelon and one apple, and the number of
    // cherries and watermelons together is at most the number of apples.
    private boolean satisfiedConstraint3() {
        // Example: one cherry, one watermelon and two apples passes, since 2 is at most 2.
        return (fruitCounts.get(FruitType.CHERRY) > 0 && fruitCounts.get(FruitType.WATERMELON) > 0
                && fruitCounts.get(FruitType.APPLE) > 0)
                && fruitCounts.get(FruitType.CHERRY) + fruitCounts.get(FruitType.WATERMELON) <= fruitCounts
                        .get(FruitType.APPLE);
    }

    public void setPosition(int row, int col) {
        this.row = row;
        this.col = col;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    @Override
    public void draw(Graphics g, int x, int y, int width, int height) {
        // Draws at four fifths of the cell size, shifted right and down by a tenth of the width.
        g.drawImage(image, x + width / 10, y + width / 10, 4 * width / 5, 4 * height / 5, null);
    }

    public Direction getMove() throws IOException {
        String data;
        try {
            // Blocks until the client sends a string; other IOExceptions, such as the stream
            // ending, propagate to the caller.
            data = input.readUTF();
        } catch (SocketTimeoutException e) {
            return Direction.getRandomDirection();
        }
        if (data.equals("UP")) {
            return Direction.UP;
        }
        if (data.equals("LEFT")) {
            return Direction.LEFT;
        }
        if (data.equals("RIGHT")) {
            return Direction.RIGHT;
        }
        if (data.equals("DOWN")) {
            return Direction.DOWN;
        }
        // Any other text, including lowercase names, also yields a random direction.
        return Direction.getRandomDirection();
    }

    public void close() throws IOException {
        input.close(); // closes the socket
    }

    public void sendInitialData(int boardSize, int botCount, int maxTurns) throws IOException {
        // Fields go id, bot count, board size, max turns, which is not the parameter order; e.g.
        // bot 1 of 4 on a board of 10 with 100 turns sends 1,4,10,100.
        output.writeUTF(id + "," + botCount + "," + boardSize + "," + maxTurns);
    }

    /**
     * Sends one board message, then one message per bot: its id followed by each fruit's letter in
     * pickup order, e.g. bot 2 holding an apple then a banana sends 2AB.
     */
    public void sendGameData(Game game) throws IOException {
        output.writeUTF(game.boardString());
        for (Bot bot : game.getBots()) {
            String fs = "";
            for (Fruit f : bot.fruits) {
                fs = fs.concat(f.getChar() + "");
            }

            output.writeUTF(bot.id + fs);
        }
    }

    public void sendWinner(Bot winner) throws IOException {
        output.writeUTF("WINNER " + winner.getChar());
    }

    @Override
    public char getChar() {
        // Only the first digit of the decimal id is used, so id 12 gives '1'.
        return (id + "").charAt(0);
    }

    public Fruit[] getFruits() {
        // Returns a new array, so callers cannot change the bot's list through it.
        return fruits.toArray(new Fruit[0]);
    }

    public int getId() {
        return id;
    }

    public int getScore() {
        // Worked case: one of each fruit sums to 12 and has all types, but fails constraint 2 (2 >
        // 1) and constraint 3 (2 > 1), so 12 - 40 - 30 = -58.
        int score = 0;
        for (Fruit f : fruits) {
            score += f.getScore();
        }
        if (!hasAllFruitTypes()) {
            score -= 50;
        }
        if (!satisfiedConstraint2()) {
            score -= 40;
        }
        if (!satisfiedConstraint3()) {
            score -= 30;
        }
        return score;
    }

    public int getFruitCount(FruitType type) {
        // Every type was seeded in the constructor, so a non-null type never unboxes null.
        return fruitCounts.get(type);
    }

}
