/*
 * Five fruit kinds, each with a fixed point value that Bot scores sum.
 */
package game.enums;

public enum FruitType {
    APPLE(1), BANANA(5), CHERRY(2), ORANGE(1), WATERMELON(3);

    private int score;

    private FruitType(int score) {
        this.score = score;
    }

    public int getScore() {
        return score;
    }

}
