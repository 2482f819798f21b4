/*
 * Holds one fruit's type and its image, drawn inset in a board cell.
 */
package game.entities;

import game.enums.FruitType;

import java.awt.Graphics;
import java.awt.Image;
import java.io.IOException;

import javax.imageio.ImageIO;

public class Fruit extends Entity {

    private FruitType type;
    private Image image;

    public Fruit(FruitType type) throws IOException {
        this.type = type;
        // Loads, e.g., images/watermelon.png from this class's package.
        image = ImageIO
                .read(getClass().getResource("images/" + type.toString().toLowerCase() + ".png"));
    }

    public FruitType getType() {
        return type;
    }

    @Override
    public void draw(Graphics g, int x, int y, int width, int height) {
        g.drawImage(image, x + width / 10, y + width / 10, 4 * width / 5, 4 * height / 5, null);
    }

    @Override
    public char getChar() {
        // First letter of the enum name: A, B, C, O or W for the current types, as sent to
        // clients.
        return type.toString().charAt(0);
    }

    public int getScore() {
        return type.getScore();
    }

}
