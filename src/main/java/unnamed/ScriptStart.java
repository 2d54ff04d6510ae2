package unnamed;

import com.selsaza.psnext.client.ClientFrame;

import javax.swing.SwingUtilities;

/**
 * Starts the client as ClientFrame does (same arguments) and opens the script recorder beside it in
 * the same program, so its scripts record and play back the client's screens.
 */
public class ScriptStart {
    public static void main(String[] args) throws Exception {
        ClientFrame.main(args);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                ScriptFrame frame = new ScriptFrame();
                frame.pack();
                frame.setVisible(true);
            }
        });
    }
}
