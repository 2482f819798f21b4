/*
 * Holds match settings as static defaults, which loadSettings overwrites from settings.txt in the
 * working directory. Each line is "key value" split on single spaces. Lines with fewer than two
 * tokens are skipped, and extra tokens and unknown keys are ignored. If the file is missing, the
 * defaults stay and a message is printed. A non-numeric value throws NumberFormatException out of
 * loadSettings. Loading again on Reset keeps earlier values for keys that were removed.
 */
package game;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class Settings {

    /**
     * Content-pane size in pixels; the grid is as wide as the window.
     */
    static int windowWidth = 600, windowHeight = 800;
    static int boardSize = 8, botCount = 2, cycleSleepTime = 1000, initialFruitCount = 2;
    static int wallCount = 6;
    static double fruitGenerationProbability = 0.3;
    /**
     * decisionTimeLimit is the socket read timeout in milliseconds; maxTurns counts cycles, not
     * single moves.
     */
    static int decisionTimeLimit = 100, maxTurns = 30;
    static boolean writeLog = true;
    static boolean headless = false;

    static void loadSettings() throws IOException {
        String line;
        try {
            File settingsFile = new File("settings.txt");
            BufferedReader reader = new BufferedReader(new FileReader(settingsFile));
            while ((line = reader.readLine()) != null) {
                if (line.split(" ").length < 2) continue;
                String key = line.split(" ")[0];
                String value = line.split(" ")[1];
                if (key.equals("windowWidth")) windowWidth = Integer.parseInt(value);
                if (key.equals("windowHeight")) windowHeight = Integer.parseInt(value);
                if (key.equals("boardSize")) boardSize = Integer.parseInt(value);
                if (key.equals("botCount")) botCount = Integer.parseInt(value);
                if (key.equals("cycleSleepTime")) cycleSleepTime = Integer.parseInt(value);
                if (key.equals("initialFruitCount")) initialFruitCount = Integer.parseInt(value);
                if (key.equals("wallCount")) wallCount = Integer.parseInt(value);
                if (key.equals("fruitGenerationProbability")) fruitGenerationProbability = Double.parseDouble(value);
                if (key.equals("decisionTimeLimit")) decisionTimeLimit = Integer.parseInt(value);
                if (key.equals("maxTurns")) maxTurns = Integer.parseInt(value);
                // Flags are written as integers: any value other than 0 means true.
                if (key.equals("writeLog")) writeLog = Integer.parseInt(value) != 0;
                if (key.equals("headless")) headless = Integer.parseInt(value) != 0;
            }
        } catch (FileNotFoundException e) {
            System.err.println("Settings file not found");
        }
    }
}
