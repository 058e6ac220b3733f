/*
 * Builds and shows a fixed, non-resizable information window with a heading label, a version
 * label, a scrolling text area of credits and an OK button. The constructor runs initComponents,
 * which creates the widgets and fills in their fixed texts. It also wires OK to
 * jbOKActionPerformed and lays everything out with GroupLayout before pack sizes the frame.
 * Closing the window or pressing OK disposes it, and main only queues building and showing the
 * frame.
 */
package fortax;

import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;

public class AboutDialog extends JFrame {

    /** Creates new form AboutDialog */
    public AboutDialog() {
        initComponents();
    }

    private void initComponents() {
        jlApplication = new JLabel();
        jlVersion = new JLabel();
        jspText = new JScrollPane();
        jtaText = new JTextArea();
        jbOK = new JButton();

        // The title-bar close and the OK button both end in dispose, so both paths release the
        // frame the same way; the frame also stays on top and cannot be resized.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setTitle("About");
        setAlwaysOnTop(true);
        setName("about");
        setResizable(false);
        // Font style 1 is Font.BOLD and the second number is the point size, so the heading at 14
        // is larger than the version line at 11.
        jlApplication.setFont(new Font("Tahoma", 1, 14));
        jlApplication.setText("SednaAdmin");

        jlVersion.setFont(new Font("Tahoma", 1, 11));
        jlVersion.setText("Version: 1.0");

        // 20 columns by 5 rows only sets the text area's preferred size; the layout below fixes
        // the scroll pane's height at 161 pixels and its starting width at 502.
        jtaText.setColumns(20);
        jtaText.setRows(5);
        jtaText.setText("Development by:\nAna Lima (ana@dev.example)\nBruno Costa (bruno@dev.example)\nCarla Dias (carla@dev.example)");
        jspText.setViewportView(jtaText);

        jbOK.setText("OK");
        jbOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jbOKActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Horizontally all four widgets share one column between container gaps; the scroll pane
        // starts at 502 pixels and may grow, while the OK button is pushed to the trailing edge.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jspText, GroupLayout.DEFAULT_SIZE, 502, Short.MAX_VALUE)
                    .addComponent(jbOK, GroupLayout.Alignment.TRAILING)
                    .addComponent(jlApplication)
                    .addComponent(jlVersion))
                .addContainerGap())
        );
        // Vertically the stack is bottom-aligned: a stretchable gap at the top absorbs any extra
        // height, then the labels, the fixed-height text pane and the button follow with standard
        // gaps.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jlApplication)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jlVersion)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jspText, GroupLayout.PREFERRED_SIZE, 161, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jbOK)
                .addContainerGap())
        );

        // pack has to come after both layout groups are set, because it computes the frame size
        // from them; setResizable(false) then keeps that size.
        pack();
    }

    private void jbOKActionPerformed(ActionEvent evt) {
        dispose();
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // Creating and showing the frame is queued onto the event dispatch thread, where Swing
        // components are meant to be built.
        EventQueue.invokeLater(new Runnable() {

            public void run() {
                new AboutDialog().setVisible(true);
            }
        });
    }

    private JButton jbOK;
    private JLabel jlApplication;
    private JLabel jlVersion;
    private JScrollPane jspText;
    private JTextArea jtaText;

}
