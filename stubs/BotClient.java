// Stand-in for the players' bot programs, which are other programs and not part of this project.
// It speaks the server's protocol on port 9898 and steps toward the nearest fruit each turn.
// Run from the project root: java stubs/BotClient.java [host]

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.Arrays;

public class BotClient {

    static final String[] MOVES = {"UP", "DOWN", "LEFT", "RIGHT"};
    static final int[][] STEPS = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};

    public static void main(String[] args) throws IOException {
        Socket socket = new Socket(args.length > 0 ? args[0] : "localhost", 9898);
        DataInputStream input = new DataInputStream(socket.getInputStream());
        DataOutputStream output = new DataOutputStream(socket.getOutputStream());
        String[] initial = input.readUTF().split(",");
        char id = initial[0].charAt(0);
        int botCount = Integer.parseInt(initial[1]), boardSize = Integer.parseInt(initial[2]);
        System.out.println("Joined as bot " + id + " of " + botCount);
        while (true) {
            String data = input.readUTF();
            boolean over = data.startsWith("WINNER");
            String board = over ? input.readUTF() : data;
            String fruits = "";
            for (int i = 0; i < botCount; i++) {
                fruits += " " + input.readUTF();
            }
            if (over) {
                System.out.println(data + "\n" + board + "\n" + fruits.trim());
                socket.close();
                return;
            }
            output.writeUTF(move(board, boardSize, board.indexOf(id)));
        }
    }

    // The first step of a shortest path to the nearest fruit, else any free step.
    static String move(String board, int n, int start) {
        int[] firstStep = new int[n * n];
        Arrays.fill(firstStep, -1);
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        queue.add(start);
        String free = "UP";
        while (!queue.isEmpty()) {
            int cell = queue.poll();
            if (cell != start && "ABCOW".indexOf(board.charAt(cell)) >= 0) {
                return MOVES[firstStep[cell]];
            }
            for (int d = 0; d < STEPS.length; d++) {
                int row = cell / n + STEPS[d][0], col = cell % n + STEPS[d][1], next = row * n + col;
                if (row < 0 || row >= n || col < 0 || col >= n || next == start || firstStep[next] >= 0
                        || board.charAt(next) == '#' || Character.isDigit(board.charAt(next))) {
                    continue;
                }
                firstStep[next] = cell == start ? d : firstStep[cell];
                if (cell == start) {
                    free = MOVES[d];
                }
                queue.add(next);
            }
        }
        return free;
    }
}
