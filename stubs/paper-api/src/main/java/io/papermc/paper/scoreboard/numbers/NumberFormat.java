// Stand-in for the Paper API: how a sidebar shows score numbers.
package io.papermc.paper.scoreboard.numbers;

public interface NumberFormat {
    /** Shows no numbers at all. */
    static NumberFormat noStyle() {
        return Blank.INSTANCE;
    }

    /** The format of noStyle(). */
    enum Blank implements NumberFormat {
        INSTANCE
    }
}
