/*
 * Builds a Swing form for viewing and editing one launch profile, laid out as label and value
 * pairs by the nested SettingLayout. setProfile copies a profile into the fields with change
 * tracking suppressed. Document and checkbox listeners then flag any user edit, and getProfile
 * either returns the loaded profile untouched or builds a new one from the field contents. Two
 * identity sets mark fields that do not apply: dev-only fields outside a dev environment and mill
 * fields under a sierra profile. Such fields are cleared when a profile is shown and read back as
 * null.
 */
package com.taltalix.inhouse.launch;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

class LaunchProfileEditor extends JPanel implements ActionListener, DocumentListener {
    /**
     * Supplies the dev-environment flag and the launcher and Java command lists that the chooser
     * dialogs show.
     */
    private LaunchConfig      m_config;
    /**
     * The profile last passed to setProfile; getProfile hands it back unchanged until the user
     * edits a field.
     */
    private LaunchProfile     m_profile;
    private JLabel            m_nameLbl;
    private JTextField        m_launcherFld;
    private JTextField        m_javaCommandFld;
    private JTextField        m_devHomeFld;
    private JTextField        m_ipFld;
    private JTextField        m_portFld;
    private JTextField        m_localPortFld;
    private JCheckBox         m_controlBarBox;
    private JTextField        m_usernameFld;
    private JPasswordField    m_passwordFld;
    private JTextField        m_initialsFld;
    private JPasswordField    m_initpassFld;
    private JTextField        m_acctunitFld;
    private JTextArea         m_javaParamsFld;
    private JTextArea         m_appParamsFld;
    /**
     * Set by the listeners through markChanged and cleared at the end of setProfile.
     */
    private boolean                 m_bChanged;
    /**
     * True while updateView writes fields, so programmatic setText calls are not counted as user
     * edits.
     */
    private boolean                 m_bIgnoreChanges;
    /**
     * Identity-based sets, so membership is by component reference, not by equals.
     */
    private final Set<JComponent> devComponents = newIdentitySet();
    private final Set<JComponent> millComponents = newIdentitySet();

    /**
     * Children must be added in label, value order because SettingLayout pairs consecutive
     * children; a blank JLabel fills the label slot where a value has no caption.
     */
    LaunchProfileEditor(LaunchConfig config) {
        super(new SettingLayout());

        m_config = config;
        setBorder(BorderFactory.createCompoundBorder(
                      BorderFactory.createTitledBorder("Profile"),
                      BorderFactory.createEmptyBorder(10, 10, 10, 10)));

        m_nameLbl = new JLabel();
        add(createLabel("Name"));
        add(m_nameLbl);

        m_launcherFld = createField(20);
        JButton btn = new JButton();
        // The button icon is the open.gif resource found next to this class.
        btn.setIcon(new ImageIcon(getToolkit().createImage(getImageUrl())));
        btn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String launcher = chooseLauncher();
                if (launcher != null) {
                    m_launcherFld.setText(launcher);
                }
            }
        });
        JPanel p = new JPanel(new BorderLayout());
        p.add(m_launcherFld, BorderLayout.CENTER);
        p.add(btn, BorderLayout.LINE_END);
        add(createLabel("Launcher"));
        add(p);

        m_javaCommandFld = createField(20);
        btn = new JButton();
        btn.setIcon(new ImageIcon(getToolkit().createImage(getImageUrl())));
        btn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String javaCommand = chooseJavaCommand();
                if (javaCommand != null) {
                    m_javaCommandFld.setText(javaCommand);
                }
            }
        });
        p = new JPanel(new BorderLayout());
        p.add(m_javaCommandFld, BorderLayout.CENTER);
        p.add(btn, BorderLayout.LINE_END);
        // When addDev skips adding outside a dev environment, it skips both label and value, so
        // the pairing of later rows is kept.
        addDev(createLabel("Java"));
        addDev(p);

        m_devHomeFld = createField(10);
        addDev(createLabel("Dev. Home"));
        addDev(m_devHomeFld);

        m_ipFld = createField(10);
        add(createLabel("IP"));
        add(m_ipFld);

        m_portFld = createField(10);
        add(createLabel("Port"));
        add(m_portFld);

        m_localPortFld = createField(10);
        addDev(createLabel("Local port"));
        addDev(m_localPortFld);

        m_controlBarBox = new JCheckBox("Control bar");
        // A checkbox has no document, so its action events are what mark the profile changed.
        m_controlBarBox.addActionListener(this);
        addMill(new JLabel());
        addMill(m_controlBarBox);

        // Nested panel with its own SettingLayout holds the credential rows and sits in the value
        // column beside a blank label.
        p = new JPanel(new SettingLayout());
        m_usernameFld = createField(15);
        p.add(createLabel("Username"));
        p.add(m_usernameFld);

        m_passwordFld = createPasswordField(15);
        p.add(createLabel("Password"));
        p.add(m_passwordFld);

        createInitials(p);

        m_acctunitFld = createField(10);
        p.add(createLabel("Acct. unit"));
        p.add(m_acctunitFld);

        add(new JLabel());
        add(p);

        m_appParamsFld = createTextArea(4, 10);
        add(createLabel("App params"));
        add(m_appParamsFld);

        m_javaParamsFld = createTextArea(4, 10);
    }

    /**
     * Both labels and fields are tracked as mill components so updateMillComponents enables or
     * disables each caption together with its field.
     */
    private void createInitials(JPanel p) {
        m_initialsFld = createField(10);
        m_initpassFld = createPasswordField(10);
        trackMillComponent(m_initialsFld);
        trackMillComponent(m_initpassFld);

        JLabel initialsLabel = createLabel("Initials");
        trackMillComponent(initialsLabel);
        p.add(initialsLabel);
        p.add(m_initialsFld);

        JLabel initialsPassLabel = createLabel("Init. Pass");
        trackMillComponent(initialsPassLabel);
        p.add(initialsPassLabel);
        p.add(m_initpassFld);
    }

    /**
     * False when no profile is loaded.
     */
    private boolean isSierraProfile() {
        return (m_profile != null) && (m_profile.isSierra());
    }

    private <T> Set<T> newIdentitySet() {
        return Collections.newSetFromMap(new IdentityHashMap<T, Boolean>());
    }

    private static URL getImageUrl() {
        return LaunchProfileEditor.class.getResource("open.gif");
    }

    /**
     * Hides the component only if a sierra profile is current at the time of the call; the set
     * membership is what later drives enable state and value reading.
     */
    private void trackMillComponent(JComponent jc) {
        millComponents.add(jc);

        if (isSierraProfile()) {
            jc.setVisible(false);
        }
    }

    private void addMill(JComponent comp) {
        trackMillComponent(comp);
        add(comp);
    }

    /**
     * The component is recorded even when not added, so getValue and setText still treat it as
     * inapplicable outside a dev environment.
     */
    private void addDev(JComponent comp) {
        devComponents.add(comp);

        if (m_config.isDevEnvironment()) {
            add(comp);
        }
    }

    /**
     * Right alignment keeps the colon-suffixed caption flush against the value column.
     */
    private JLabel createLabel(String s) {
        JLabel label = new JLabel(s + ":");
        label.setHorizontalAlignment(SwingConstants.RIGHT);

        return label;
    }

    /**
     * Line wrapping keeps long parameter text within the column width the layout assigns.
     */
    private JTextArea createTextArea(int rows, int columns) {
        JTextArea area = new JTextArea(rows, columns);
        area.getDocument().addDocumentListener(this);
        area.setLineWrap(true);

        return area;
    }

    private JTextField createField(int columns) {
        JTextField field = new JTextField(columns);
        field.getDocument().addDocumentListener(this);

        return field;
    }

    private JPasswordField createPasswordField(int columns) {
        JPasswordField field = new JPasswordField(columns);
        field.getDocument().addDocumentListener(this);

        return field;
    }

    /**
     * Returns the stored instance when nothing was edited; after an edit, or with no profile
     * loaded, it builds a fresh profile named from the name label.
     */
    LaunchProfile getProfile() {

        if ((m_profile == null) || isChanged()) {
            return getProfile(m_nameLbl.getText());
        }

        return m_profile;
    }

    /**
     * Each text value comes through getValue, so blank or inapplicable fields become null. Ports
     * become 0 when blank, inapplicable or unparsable: "8080" gives 8080, while "80a" or " 80"
     * throw NumberFormatException and give 0.
     */
    LaunchProfile getProfile(String name) {
        LaunchProfile profile = new LaunchProfile(name);
        profile.setLauncher(getValue(m_launcherFld));
        profile.setDevHome(getValue(m_devHomeFld));
        profile.setJavaCommand(getValue(m_javaCommandFld));
        profile.setIp(getValue(m_ipFld));

        int n = 0;
        String s = getValue(m_portFld);

        if ((s != null) && (s.length() > 0)) {

            try {
                n = Integer.parseInt(s);
            } catch (NumberFormatException ignore) {
            }
        }

        profile.setPort(n);
        // Reset so a failed local port parse yields 0 rather than the port value parsed above.
        n = 0;
        s = getValue(m_localPortFld);

        if ((s != null) && (s.length() > 0)) {

            try {
                n = Integer.parseInt(s);
            } catch (NumberFormatException ignore) {
            }
        }

        profile.setLocalPort(n);
        profile.setControlBar(m_controlBarBox.isSelected());
        profile.setUsername(getValue(m_usernameFld));
        profile.setPassword(getValue(m_passwordFld));
        profile.setInitials(getValue(m_initialsFld));
        profile.setInitpass(getValue(m_initpassFld));
        profile.setAcctunit(getValue(m_acctunitFld));
        profile.setJavaParams(getValue(m_javaParamsFld));
        profile.setAppParams(getValue(m_appParamsFld));
        // No control edits the sierra flag; it is carried over from the currently loaded profile.
        profile.setSierra(isSierraProfile());

        return profile;
    }

    /**
     * A component is inapplicable if it is dev-only outside a dev environment, or mill-specific
     * while a sierra profile is loaded.
     */
    private boolean isInvalidComponent(JComponent fld) {

        if (devComponents.contains(fld) && !m_config.isDevEnvironment()) {
            return true;
        }

        if (millComponents.contains(fld) && isSierraProfile()) {
            return true;
        }

        return false;
    }

    private String getValue(JTextComponent fld) {

        if (isInvalidComponent(fld)) {
            return null;
        }

        String s = fld.getText();

        // Empty text maps to null, so blank and inapplicable fields look the same to
        // LaunchProfile.
        return (s.length() > 0) ? s : null;
    }

    /**
     * m_profile must be set before updateView, because isInvalidComponent reads it to decide which
     * fields apply. The changed flag is cleared last so the freshly shown profile counts as
     * unedited.
     */
    void setProfile(LaunchProfile profile) {
        LaunchProfile prevProfile = m_profile;
        m_profile = profile;
        updateView();
        updateMillComponents(prevProfile, m_profile);
        m_bChanged = false;
    }

    private void updateMillComponents(LaunchProfile prev, LaunchProfile next) {

        // Only act when a profile first appears or its flavor
        // (mill vs sierra) differs from the previous one.
        boolean flavorChanged = (prev == null) && (next != null);
        // Examples: null then sierra gives true and disables; mill then sierra gives true and
        // disables; sierra then mill gives true and enables; sierra then sierra gives false and
        // leaves states as they are. A null next profile never triggers a change.
        if (prev != null && next != null) {
            flavorChanged = flavorChanged || (prev.isSierra() && !next.isSierra());
            flavorChanged = flavorChanged || (!prev.isSierra() && next.isSierra());
        }

        if (flavorChanged) {
            // Mill specific components are disabled for sierra profiles
            for (JComponent jc : millComponents) {
                jc.setEnabled(!next.isSierra());
            }
        }
    }

    private void updateView() {
        LaunchProfile profile = m_profile;
        // The prior flag is restored in finally, so an exception from a setter still turns change
        // tracking back on.
        boolean oldIgnoreChanges = m_bIgnoreChanges;
        m_bIgnoreChanges = true;

        try {

            if (profile != null) {
                m_nameLbl.setText(profile.getName());
                m_launcherFld.setText(profile.getLauncher());
                // The setText helper clears fields that do not apply instead of showing the
                // profile value; fields set directly are always applicable.
                setText(m_javaCommandFld, profile.getJavaCommand());
                setText(m_devHomeFld, profile.getDevHome());
                m_ipFld.setText(profile.getIp());
                // A port of 0 shows as "0", which getProfile parses back to 0.
                m_portFld.setText(String.valueOf(profile.getPort()));
                setSelected(m_controlBarBox, profile.isControlBar());
                setText(m_localPortFld, String.valueOf(profile.getLocalPort()));
                m_usernameFld.setText(profile.getUsername());
                m_passwordFld.setText(profile.getPassword());
                setText(m_initialsFld, profile.getInitials());
                setText(m_initpassFld, profile.getInitpass());
                m_acctunitFld.setText(profile.getAcctunit());
                m_javaParamsFld.setText(profile.getJavaParams());
                m_appParamsFld.setText(profile.getAppParams());
            } else {
                m_nameLbl.setText("");
                m_launcherFld.setText("");
                m_javaCommandFld.setText("");
                m_devHomeFld.setText("");
                m_ipFld.setText("");
                m_portFld.setText("");
                m_controlBarBox.setSelected(false);
                m_localPortFld.setText("");
                m_usernameFld.setText("");
                m_passwordFld.setText("");
                m_initialsFld.setText("");
                m_initpassFld.setText("");
                m_acctunitFld.setText("");
                m_javaParamsFld.setText("");
                m_appParamsFld.setText("");
            }
        } finally {
            m_bIgnoreChanges = oldIgnoreChanges;
        }
    }

    private void setSelected(JCheckBox box, boolean b) {
        // The control bar box is a mill component, so under a sierra profile it is shown unchecked
        // whatever the profile holds.
        box.setSelected(isInvalidComponent(box) ? false : b);
    }

    private void setText(JTextComponent jc, String s) {
        // Passing null to JTextComponent.setText clears the document.
        jc.setText(isInvalidComponent(jc) ? null : s);
    }

    private boolean isChanged() {
        return m_bChanged;
    }

    private void markChanged() {

        // Writes made by updateView arrive here through the listeners and are dropped.
        if (m_bIgnoreChanges) {
            return;
        }

        m_bChanged = true;
    }

    /**
     * Returns null when the config lists no launchers or the dialog is closed. Otherwise it
     * returns the filename of the chosen entry; with three launchers, picking the second returns
     * index 1 and that entry's filename.
     */
    private String chooseLauncher() {
        int cnt = m_config.getLauncherCount();

        if (cnt == 0) {
            return null;
        }

        LaunchConfig.NamedFile[] namedFiles = new LaunchConfig.NamedFile[cnt];

        for (int i = 0; i < cnt; ++i) {
            namedFiles[i] = m_config.getLauncherAt(i);
        }

        int index = JOptionPane.showOptionDialog(this, 
        		"Choose a launcher from the following:", "Choose Launcher", 
        		JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, 
        		null, namedFiles,  namedFiles[0]);
        // showOptionDialog returns -1 when the dialog is closed, so only a real option index is
        // accepted.
        if (index > -1 && index < namedFiles.length) {
        	return namedFiles[index].getFilename();
        }

        return null;
    }

    /**
     * Same flow as chooseLauncher, over the configured Java commands.
     */
    private String chooseJavaCommand() {
        int cnt = m_config.getJavaCommandCount();

        if (cnt == 0) {
            return null;
        }

        LaunchConfig.NamedFile[] namedFiles = new LaunchConfig.NamedFile[cnt];

        for (int i = 0; i < cnt; ++i) {
            namedFiles[i] = m_config.getJavaCommandAt(i);
        }

        int index = JOptionPane.showOptionDialog(this,
        		"Choose a Java command from the following:", "Choose Java Command", 
        		JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
        		null, namedFiles,  namedFiles[0]);
        if (index > -1 && index < namedFiles.length) {
        	return namedFiles[index].getFilename();
        }

        return null;
    }

    /**
     * Only the control bar checkbox registers this panel as its action listener; the chooser
     * buttons use their own listeners.
     */
    public void actionPerformed(ActionEvent e) {
        markChanged();
    }

    /**
     * Fired by every field and area built by the create helpers when text is typed, pasted or set.
     */
    public void insertUpdate(DocumentEvent e) {
        markChanged();
    }

    public void removeUpdate(DocumentEvent e) {
        markChanged();
    }

    /**
     * Attribute changes do not alter the text, so they are not counted as edits.
     */
    public void changedUpdate(DocumentEvent e) {
    }

    /**
     * Two-column layout: children are taken in consecutive pairs, first in the label column and
     * second in the value column. A trailing odd child is ignored, and a pair is skipped if either
     * member is null or invisible. Add constraints are ignored.
     */
    public static class SettingLayout implements LayoutManager2 {
        /**
         * hgap separates the two columns and vgap separates rows.
         */
        private int hgap = 5;
        private int vgap = 5;

        public void addLayoutComponent(Component c, Object constraints) {
        }

        public void addLayoutComponent(String name, Component c) {
        }

        public void removeLayoutComponent(Component comp) {
        }

        /**
         * Width is the widest pair plus hgap, and height is the sum of row heights plus vgap after
         * each pair past index 0, all plus insets. For pairs 40x20 with 100x24 and 60x18 with
         * 80x18, this gives width max(145, 145) = 145 and height 24 + 18 + 5 = 47.
         */
        public Dimension minimumLayoutSize(Container target) {
            Dimension dim;

            synchronized (target.getTreeLock()) {
                dim = new Dimension(0, 0);

                int cnt = target.getComponentCount();

                // Dropping the odd child keeps getComponent(i + 1) within range.
                if ((cnt % 2) > 0) {
                    --cnt;
                }

                for (int i = 0; i < cnt; i += 2) {
                    Component c1 = target.getComponent(i);

                    if ((c1 == null) || !c1.isVisible()) {
                        continue;
                    }

                    Component c2 = target.getComponent(i + 1);

                    if ((c2 == null) || !c2.isVisible()) {
                        continue;
                    }

                    Dimension d1 = c1.getMinimumSize();
                    Dimension d2 = c2.getMinimumSize();
                    dim.width = Math.max(dim.width, d1.width + d2.width + hgap);
                    dim.height += Math.max(d1.height, d2.height);

                    if (i > 0) {
                        dim.height += vgap;
                    }
                }

                Insets insets = target.getInsets();
                dim.width += insets.left + insets.right;
                dim.height += insets.top + insets.bottom;
            }

            return dim;
        }

        /**
         * Same computation as minimumLayoutSize, using preferred sizes.
         */
        public Dimension preferredLayoutSize(Container target) {
            Dimension dim;

            synchronized (target.getTreeLock()) {
                dim = new Dimension(0, 0);

                int cnt = target.getComponentCount();

                if (cnt % 2 > 0) {
                    --cnt;
                }

                for (int i = 0; i < cnt; i += 2) {
                    Component c1 = target.getComponent(i);

                    if ((c1 == null) || !c1.isVisible()) {
                        continue;
                    }

                    Component c2 = target.getComponent(i + 1);

                    if ((c2 == null) || !c2.isVisible()) {
                        continue;
                    }

                    Dimension d1 = c1.getPreferredSize();
                    Dimension d2 = c2.getPreferredSize();
                    dim.width = Math.max(dim.width, d1.width + d2.width + hgap);
                    dim.height += Math.max(d1.height, d2.height);

                    if (i > 0) {
                        dim.height += vgap;
                    }
                }

                Insets insets = target.getInsets();
                dim.width += insets.left + insets.right;
                dim.height += insets.top + insets.bottom;
            }

            return dim;
        }

        public Dimension maximumLayoutSize(Container target) {
            return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
        }

        public float getLayoutAlignmentX(Container target) {
            return 0.5f;
        }

        public float getLayoutAlignmentY(Container target) {
            return 0.5f;
        }

        public void invalidateLayout(Container target) {
        }

        /**
         * Column widths come from the largest minimum widths, and the value column then absorbs
         * the remaining space. With width 300, zero insets, pref1 60 and pref2 100, pref2 becomes
         * 100 + 300 - 165 = 235, so the label gets 60, the gap 5 and the value 235.
         */
        public void layoutContainer(Container target) {
            synchronized (target.getTreeLock()) {
                Insets insets = target.getInsets();

                int top = insets.top;
                int left = insets.left;
                int right = target.getWidth() - insets.right;

                int cnt = target.getComponentCount();

                if (cnt % 2 > 0) {
                    --cnt;
                }

                int pref1 = 0;
                int pref2 = 0;

                for (int i = 0; i < cnt; i += 2) {
                    Component c1 = target.getComponent(i);

                    if ((c1 == null) || !c1.isVisible()) {
                        continue;
                    }

                    Component c2 = target.getComponent(i + 1);

                    if ((c2 == null) || !c2.isVisible()) {
                        continue;
                    }

                    pref1 = Math.max(pref1, c1.getMinimumSize().width);
                    pref2 = Math.max(pref2, c2.getMinimumSize().width);
                }

                int availW = right - left;
                // A container narrower than the minimum sum shrinks the value column, never the
                // label column.
                pref2 += availW - (pref1 + pref2 + hgap);

                boolean ltr = target.getComponentOrientation().isLeftToRight();

                for (int i = 0; i < cnt; i += 2) {
                    // In right-to-left orientation the pair is swapped, so the value is placed
                    // first on the left and the label on the right, each keeping its column width.
                    Component c1 = target.getComponent(ltr ? i : i + 1);
                    Component c2 = target.getComponent(ltr ? (i + 1) : i);

                    if ((c1 == null) || !c1.isVisible() || (c2 == null) ||
                            !c2.isVisible()) {
                        continue;
                    }

                    // Each row is as tall as the taller preferred height of its pair.
                    int h = Math.max(c1.getPreferredSize().height,
                                     c2.getPreferredSize().height);
                    c1.setBounds(left, top, ltr ? pref1 : pref2, h);
                    c2.setBounds(left + (ltr ? pref1 : pref2) + hgap, top, ltr ? pref2 : pref1, h);
                    // Skipped pairs do not advance top, so hidden rows leave no gap.
                    top += h + vgap;
                }
            }
        }
    }
}
