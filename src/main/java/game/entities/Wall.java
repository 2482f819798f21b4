/*
 * A wall entity that paints as a solid filled rectangle and shows as '#' in text.
 */
package game.entities;

import java.awt.Graphics;

public class Wall extends Entity {

    @Override
    public void draw(Graphics g, int x, int y, int width, int height) {
        g.fillRect(x, y, width, height);
    }

    @Override
    public char getChar() {
        return '#';
    }

}
