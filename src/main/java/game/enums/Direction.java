/*
 * The four moves a bot can make, with a uniformly random pick.
 */
package game.enums;

import java.util.Random;

public enum Direction {
    UP, DOWN, LEFT, RIGHT;

    public static Direction getRandomDirection() {
        return values()[new Random().nextInt(values().length)];
    }

}
