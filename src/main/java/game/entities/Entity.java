/*
 * Board items must draw themselves into a cell and give one character.
 */
package game.entities;

import java.awt.Graphics;

public abstract class Entity {

    public abstract void draw(Graphics g, int x, int y, int width, int height);

    public abstract char getChar();

}
