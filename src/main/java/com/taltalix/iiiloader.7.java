package com.taltalix;
import com.taltalix.cache.ClientCache;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Map;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

@SuppressWarnings({ "serial", "unchecked" })
public class iiiloader extends JApplet implements ClientCache.Host
{
	private Map m_args;
	
	private boolean m_bAutoLogin;
	
	private static boolean useWebSkin = false;
	
	private static iiiloader m_IIILoader;
	
	private static LoginListener loginListener = null;
	public static Color SIERRA_TEXT_COLOR = Color.white;
	public static Color SIERRA_FIELD_BORDER_COLOR = null;
	public class SierraLoginPanel extends JPanel implements ActionListener
	{
		private JPanel m_Panel;
		private JPanel m_BottomPanel;
		
		private JLabel m_welcomeLabel;
		private JLabel m_welcomeGraphic;
		private JLabel m_usernameLabel;
		private JLabel m_passwordLabel;
		private JLabel m_updateCountLabel;
		
		private JTextField m_usernameField;
		private JPasswordField m_passwordField;
		private JCheckBox m_rememberMeField;
		private CheckUpdates checkUpdates;
		private UpdateJars updateJars;
		private JButton m_loginButton;
		private JLabel m_cancelLoginLabel;
		private JLabel m_ErrorLabel1;
		private Image backgroundImage;
		
		private Font largeFont = new Font("Arial Narrow", getFont().getStyle(), getFont().getSize() + 9);
		private Font narrowFont = new Font("Arial Narrow", Font.BOLD, getFont().getSize() + 5);
		private Font textFont = new Font(getFont().getName(), getFont().getStyle(), getFont().getSize() + 3);
		
		public class LoginAction extends AbstractAction
		{
			public void actionPerformed(ActionEvent e)
			{
				// A registered listener may take over Enter handling by returning false; without a
				// listener, Enter always forwards to the login button.
				boolean forwardToClick = true;
				if (loginListener != null)
				{
					forwardToClick = loginListener.onLoginEnterKeyPressed();
				}
				if (forwardToClick)
				{
					// The click is queued rather than made here, so it runs after the key event
					// that triggered it has finished dispatching; it is skipped if the button has
					// not been built yet.
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							if (m_loginButton != null)
							{
								m_loginButton.doClick();
							}
						}
					});
				}
			}
		};
		
		/**
		 * Builds the login form once and caches it in m_Panel; later calls return the same panel.
		 * Rows are stacked by gridy: 0 welcome text, 1 graphic, 2 username (or both fields under
		 * the web skin), 3 password, then remember-me and the button, then the update row.
		 */
		public JPanel getControlPanel()
		{
			if (m_Panel == null)
			{
				Border border = null;
				if (iiiloader.SIERRA_FIELD_BORDER_COLOR != null)
				{
					border = BorderFactory.createLineBorder(iiiloader.SIERRA_FIELD_BORDER_COLOR);
				}
				JPanel panel = new JPanel();
				panel.setLayout(new GridBagLayout());
				panel.setOpaque(false);
				
				JPanel topPanel = new JPanel(new GridBagLayout());
				topPanel.setOpaque(false);
				
				m_welcomeLabel = new JLabel("WELCOME TO");
				m_welcomeGraphic = new JLabel();
				
				m_welcomeLabel.setFont(largeFont);
				m_welcomeLabel.setForeground(SIERRA_TEXT_COLOR);
				
				m_welcomeGraphic.setIcon(new ImageIcon(getSierraImage()));
				
				m_usernameLabel = new JLabel("USERNAME");
				
				if (useWebSkin)
				{
					m_usernameField = new JTextField(15);
				}
				else
				{
					// Preferred, maximum and minimum sizes all return 239x30, so box and grid
					// layouts can neither stretch nor shrink the field.
					m_usernameField = new JTextField(20)
					{
						public Dimension getPreferredSize()
						{
							return new Dimension(239, 30);
						}

						public Dimension getMaximumSize()
						{
							return getPreferredSize();
						}

						public Dimension getMinimumSize()
						{
							return getPreferredSize();
						}
					};
				}
				
				if (border != null)
				{
					m_usernameField.setBorder(border);
				}
				
				m_usernameField.setFont(textFont);
				
				// The binding fires on key release (third argument true), so holding Enter does
				// not repeat logins through key-press autorepeat.
				m_usernameField.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, true), "$login");
				m_usernameField.getActionMap().put("$login", new LoginAction());
				
				// In auto-login the stored name is shown but the field is locked, so the user
				// cannot change who is logged in.
				if (m_bAutoLogin)
				{
					m_usernameField.setText(getAutoLoginName());
					m_usernameField.setEnabled(false);
				}
				else if (getArg("username") != null)
				{
					m_usernameField.setText(getArg("username"));
					if (!useWebSkin)
						m_usernameField.setCaretPosition(m_usernameField.getDocument().getLength());
				}
				
				Box usernameBox = Box.createHorizontalBox();
				if (!useWebSkin)
				{
					usernameBox.add(m_usernameLabel);
					usernameBox.add(Box.createHorizontalStrut(useWebSkin ? 32 : 8));
					usernameBox.add(m_usernameField);
				}
				m_passwordLabel = new JLabel("PASSWORD");
				
				if (useWebSkin)
				{
					m_passwordField = new JPasswordField(15);
				}
				else
				{
					m_passwordField = new JPasswordField(20)
					{
						public Dimension getPreferredSize()
						{
							return new Dimension(239, 30);
						}

						public Dimension getMaximumSize()
						{
							return getPreferredSize();
						}

						public Dimension getMinimumSize()
						{
							return getPreferredSize();
						}
					};
				}
				if (border != null)
				{
					m_passwordField.setBorder(border);
				}
				
				m_passwordField.setFont(textFont);
				
				m_passwordField.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, true), "$login");
				m_passwordField.getActionMap().put("$login", new LoginAction());
				
				if (m_bAutoLogin)
				{
					// Auto-login shows a fixed mask rather than a stored password; the field is
					// disabled so the mask is never sent as typed input.
					m_passwordField.setText("********");
					m_passwordField.setEnabled(false);
				}
				else if (getArg("password") != null)
				{
					m_passwordField.setText(getArg("password"));
					if (!useWebSkin)
						m_passwordField.setCaretPosition(m_passwordField.getDocument().getLength());
				}
				m_passwordField.setEchoChar('*');
				
				Box passwordBox = Box.createHorizontalBox();
				if (!useWebSkin)
				{
					passwordBox.add(m_passwordLabel);
					passwordBox.add(Box.createHorizontalStrut(useWebSkin ? 30 : 7));
					passwordBox.add(m_passwordField);
				}
				
				// The remember-me box exists only for the non-web skin with a cache present;
				// otherwise m_rememberMeField stays null.
				if ((!useWebSkin) && (iiiloader.getIIILoaderCache() != null))
				{
					m_rememberMeField = new JCheckBox("Remember me on this computer");
					m_rememberMeField.setForeground(SIERRA_TEXT_COLOR);
					m_rememberMeField.setContentAreaFilled(false);
					m_rememberMeField.setSelected(iiiloader.getIIILoaderCache().getRememberMe());
					m_rememberMeField.setFont(narrowFont);
				}
				
				// Relies on the check above having created the box; with auto-login, no web skin
				// and no cache, this line dereferences null.
				if ((!useWebSkin) && (m_bAutoLogin))
					m_rememberMeField.setEnabled(false);
				m_usernameLabel.setFont(narrowFont);
				m_usernameLabel.setForeground(SIERRA_TEXT_COLOR);
				
				m_passwordLabel.setFont(narrowFont);
				m_passwordLabel.setForeground(SIERRA_TEXT_COLOR);
				
				m_loginButton = new JButton("LOGIN")
				{
					public Dimension getPreferredSize()
					{
						return new Dimension(79, 39);
					}

					public Dimension getMaximumSize()
					{
						return getPreferredSize();
					}

					public Dimension getMinimumSize()
					{
						return getPreferredSize();
					}
				};
				// The button never takes focus, so Enter keeps reaching the fields' "$login"
				// binding instead of pressing a focused button directly.
				m_loginButton.setFocusable(false);
				m_loginButton.setFocusPainted(false);
				
				m_loginButton.setFont(narrowFont);
				m_loginButton.setForeground(SIERRA_TEXT_COLOR);
				
				m_loginButton.setContentAreaFilled(false);
				
				m_loginButton.addActionListener(this);
				
				RoundedBorder roundBorder = new RoundedBorder();
				roundBorder.setBorderColor(SIERRA_TEXT_COLOR);
				
				m_loginButton.setBorder(roundBorder);
				
				GridBagConstraints c = new GridBagConstraints();
				c.fill = GridBagConstraints.CENTER;
				c.weightx = 1.0;
				c.gridx = 0;
				c.gridy = 0;
				
				if (useWebSkin)
				{
					c.insets = new Insets(80, 0, 3, 0);
				}
				else
				{
					c.insets = new Insets(80, 30, 3, 0);
				}
				panel.add(m_welcomeLabel, c);
				
				c.fill = GridBagConstraints.CENTER;
				c.weightx = 1.0;
				c.gridx = 0;
				c.gridy = 1;
				
				if (useWebSkin)
				{
					c.insets = new Insets(0, 0, 20, 0);
				}
				else
				{
					c.insets = new Insets(0, 30, 20, 0);
				}
				panel.add(m_welcomeGraphic, c);
				c.insets = new Insets(0, 0, 0, 0);
				
				c.fill = GridBagConstraints.CENTER;
				c.weightx = 1.0;
				c.gridx = 0;
				c.gridy = 2;
				
				if (useWebSkin)
				{
					c.insets = new Insets(0, 0, 20, 0);
					JPanel both = new JPanel(new GridBagLayout());
					both.setOpaque(false);
					GridBagConstraints gc = new GridBagConstraints();
					gc.gridx = 0;
					gc.gridy = 0;
					gc.insets = new Insets(2, 5, 2, 5);
					both.add(m_usernameLabel, gc);
					gc.gridx = 1;
					both.add(getTextFieldHolder(m_usernameField), gc);
					gc.gridx = 0;
					gc.gridy = 1;
					both.add(m_passwordLabel, gc);
					gc.gridx = 1;
					both.add(getTextFieldHolder(m_passwordField), gc);
					panel.add(both, c);
				}
				else
				{
					c.insets = new Insets(0, 0, 5, 0);
					panel.add(usernameBox, c);
				}
				
				c.insets = new Insets(0, 0, 0, 0);
				
				c.fill = GridBagConstraints.CENTER;
				c.weightx = 1.0;
				c.gridx = 0;
				c.gridy = 3;
				
				c.insets = new Insets(0, 0, 25, 0);
				if (!useWebSkin)
				{
					panel.add(passwordBox, c);
				}
				c.insets = new Insets(0, 0, 0, 0);
				// Records the first free row after the button: 6 when the remember-me row (4)
				// pushes the button to 5, otherwise 5.
				int nextGridY;
				if (iiiloader.getIIILoaderCache() != null)
				{
					c.insets = new Insets(0, 0, 25, 0);
					c.fill = GridBagConstraints.CENTER;
					c.weightx = 1.0;
					c.gridx = 0;
					c.gridy = 4;
					
					c.insets = new Insets(0, 40, 0, 0);
					if (m_rememberMeField != null)
						panel.add(m_rememberMeField, c);
					
					c.insets = new Insets(0, 0, 0, 0);
					c.fill = GridBagConstraints.CENTER;
					c.weightx = 1.0;
					c.gridx = 0;
					c.gridy = 5;
					
					c.insets = new Insets(0, 40, 0, 0);
					if (useWebSkin)
					{
						c.insets = new Insets(0, 0, 0, 0);
						JPanel loginButtonPanel = new JPanel();
						loginButtonPanel.setOpaque(false);
						loginButtonPanel.add(m_loginButton);
						panel.add(loginButtonPanel, c);
					}
					else
					{
						panel.add(m_loginButton, c);
					}
					
					c.insets = new Insets(0, 0, 0, 0);
					
					nextGridY = 6;
				}
				else
				{
					c.fill = GridBagConstraints.CENTER;
					c.weightx = 1.0;
					c.gridx = 0;
					c.gridy = 4;
					
					c.insets = new Insets(0, 40, 0, 0);
					if (useWebSkin)
					{
						JPanel loginButtonPanel = new JPanel();
						loginButtonPanel.add(m_loginButton);
						panel.add(loginButtonPanel, c);
					}
					else
					{
						panel.add(m_loginButton, c);
					}
					c.insets = new Insets(0, 0, 0, 0);
					
					nextGridY = 5;
				}
				// An update checker is created when the cache reports updateable items; otherwise
				// jar updating is prepared only for a plain local install that is not on the
				// classpath, not Web Start, and not new. Either is started later in pack().
				if ((iiiloader.getIIILoaderCache() != null) && (iiiloader.getIIILoaderCache().getUpdateableCount() != 0))
				{
					m_updateCountLabel = new JLabel("");
					m_updateCountLabel.setFont(narrowFont);
					m_updateCountLabel.setForeground(SIERRA_TEXT_COLOR);
					
					c.fill = GridBagConstraints.CENTER;
					c.weightx = 1.0;
					c.gridx = 0;
					c.gridy = nextGridY;
					
					c.insets = new Insets(150, 40, 0, 0);
					c.insets = new Insets(0, 0, 0, 0);
					checkUpdates = new CheckUpdates(iiiloader.getIIILoaderCache(), m_updateCountLabel);
				}
				else if ((!isUseClasspath()) && (!isWebstart()) && (isSierraSystem()) && (!isNewInstall()))
				{			
					m_updateCountLabel = new JLabel("");
					m_updateCountLabel.setFont(narrowFont);
					m_updateCountLabel.setForeground(SIERRA_TEXT_COLOR);
					
					c.fill = GridBagConstraints.CENTER;
					c.weightx = 1.0;
					c.gridx = 0;
					c.gridy = nextGridY;
					
					c.insets = new Insets(150, 40, 0, 0);
					c.insets = new Insets(0, 0, 0, 0);
					
					if (!useWebSkin)
						updateJars = new UpdateJars(m_IIILoader, m_args, m_loginButton);
				}
					
				m_Panel = panel;
			}
			return m_Panel;
		}
		/**
		 * Moves the field's border and background onto a wrapping panel and removes the field's
		 * own border, so the visible frame includes the 1-pixel gaps around the field.
		 */
		public JPanel getTextFieldHolder(JTextField field)
		{
			FlowLayout layout = new FlowLayout();
			layout.setHgap(1);
			JPanel fieldHolder = new JPanel(layout);
			fieldHolder.add(field);
			
			fieldHolder.setBorder(field.getBorder());
			fieldHolder.setBackground(field.getBackground());
			
			field.setBorder(null);
			
			return fieldHolder;
		}
		public void setUpdateText(String text)
		{
			m_updateCountLabel.setText(text);
		}
		/**
		 * Built once and cached. The error label starts as a single space so it keeps its height
		 * before any message appears.
		 */
		public JPanel getBottomPanel()
		{
			if (m_BottomPanel == null)
			{
				JPanel outer = new JPanel();
				outer.setLayout(new GridBagLayout());
				outer.setOpaque(false);
				
				JPanel box = new JPanel();
				box.setLayout(new BoxLayout(box, BoxLayout.PAGE_AXIS));
				box.setOpaque(false);
				
				m_ErrorLabel1 = new JLabel(" ");
				m_ErrorLabel1.setFont(narrowFont);
				m_ErrorLabel1.setForeground(SIERRA_TEXT_COLOR);
				
				JPanel errorHolder = new JPanel(new FlowLayout());
				errorHolder.setOpaque(false);
				errorHolder.add(m_ErrorLabel1);
				box.add(errorHolder);
				
				outer.add(box, new GridBagConstraints(1, 0, 1, 1, 0.001, 0.001, GridBagConstraints.CENTER,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				
				if (useWebSkin)
				{
					m_cancelLoginLabel = new JLabel("<html>[<u>Cancel Login</u>]</html>");
					m_cancelLoginLabel.setVisible(false);
					m_cancelLoginLabel.addMouseListener(new MouseAdapter()
					{

						public void mouseClicked(MouseEvent e)
						{
							// Disabling the label on first click makes the abort notification fire
							// at most once until the label is re-enabled.
							if (m_cancelLoginLabel.isEnabled())
							{
								m_cancelLoginLabel.setEnabled(false);
								
								if (loginListener != null)
								{
									loginListener.onLoginAborted();
								}
							}
						}
					});
					errorHolder.add(m_cancelLoginLabel);
				}
				m_BottomPanel = outer;
			}
			return m_BottomPanel;
		}
		public void paintComponent(Graphics g)
		{
			super.paintComponent(g);
			
			Graphics2D g2d = (Graphics2D) g;
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			
			if (backgroundImage != null)
			{
				g2d.drawImage(backgroundImage, 0, 0, getWidth(), getHeight(), this);
			}
		}
		/**
		 * The listener runs after the normal paint, so anything it draws appears on top of the
		 * panel and its children.
		 */
		public void paint(Graphics g)
		{
			super.paint(g);
			if (loginListener != null)
				loginListener.onPaintLoginPanel(this);
		}
		/**
		 * Adds the control panel in row 0 and the bottom panel in row 1, then starts background
		 * update work. Call it once; a second call adds the panels again and restarts the threads.
		 */
		public void pack()
		{
			JPanel controlPanel = getControlPanel();
			JPanel bottomPanel = getBottomPanel();
			
			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.CENTER;
			c.weighty = 1.0;
			c.weightx = 1.0;
			c.gridx = 0;
			c.gridy = 0;
			
			add(controlPanel, c);
			
			c = new GridBagConstraints();
			c.fill = GridBagConstraints.HORIZONTAL;
			c.anchor = GridBagConstraints.BASELINE_TRAILING;
			if (useWebSkin)
			{
				c.insets = new Insets(0, 0, 10, 0);
			}
			else
			{
				c.insets = new Insets(0, 0, 10, 10);
			}
			c.gridx = 0;
			c.gridy = 1;
			
			add(bottomPanel, c);
			if (checkUpdates != null)
				checkUpdates.start();
			// checkMove runs before start so any pending move is handled before the update thread
			// begins.
			if (updateJars != null)
			{
				updateJars.checkMove();
				updateJars.start();
			}
		}
		/**
		 * Focus goes to the first empty field: username, then password, else the button. Does
		 * nothing until getControlPanel has built the components.
		 */
		public void requestFocus()
		{
			if ((m_usernameField == null) || (m_passwordField == null) || (m_loginButton == null))
				return;
			if (m_usernameField.getText().equals(""))
				m_usernameField.requestFocus();
			else if (m_passwordField.getPassword().length == 0)
				m_passwordField.requestFocus();
			else
				m_loginButton.requestFocus();
		}
		public JButton getLoginButton()
		{
			return m_loginButton;
		}
		public void setUsername(String username)
		{
			m_usernameField.setText(username);
		}
		public void setPassword(String password)
		{
			m_passwordField.setText(password);
		}
		public JTextField getUsernameField()
		{
			return m_usernameField;
		}
		public JPasswordField getPasswordField()
		{
			return m_passwordField;
		}
		/**
		 * Under the web skin each field sits in a holder panel from getTextFieldHolder; the
		 * holder's background is copied from the field so the frame matches the field's enabled or
		 * disabled color. The cancel link is shown only while the form is disabled.
		 */
		public void setEnabled(boolean enabled)
		{
			m_usernameField.setEnabled(enabled);
			if (useWebSkin)
			{
				JPanel parent = (JPanel) m_usernameField.getParent();
				parent.setBackground(m_usernameField.getBackground());
			}
			m_passwordField.setEnabled(enabled);
			if (useWebSkin)
			{
				JPanel parent = (JPanel) m_passwordField.getParent();
				parent.setBackground(m_passwordField.getBackground());
			}
			m_loginButton.setEnabled(enabled);
			if (useWebSkin)
				m_cancelLoginLabel.setVisible(!enabled);
			repaint();
			// Painting immediately makes the state change visible even if the caller then blocks
			// the event thread.
			if (useWebSkin)
			{
				m_usernameField.paintImmediately(m_usernameField.getVisibleRect());
				m_passwordField.paintImmediately(m_passwordField.getVisibleRect());
				if (m_loginButton.isVisible())
					m_loginButton.paintImmediately(m_loginButton.getVisibleRect());
			}
		}
		/**
		 * Shows the message in the error label, red when isError. Only errors change the enabled
		 * state: the form is re-enabled only when canTryAgain is true. Non-error messages leave it
		 * unchanged.
		 */
		public void displayMessage(String message, boolean isError, boolean canTryAgain)
		{
			if (!m_ErrorLabel1.isVisible())
				m_ErrorLabel1.setVisible(true);
			if (isError)
				m_ErrorLabel1.setForeground(Color.red);
			else
			{
				m_ErrorLabel1.setForeground(SIERRA_TEXT_COLOR);
			}
			if ((message != null) && (m_ErrorLabel1 != null))
			{
				if (useWebSkin)
				{
					m_ErrorLabel1.setText(message);
				}
				else
				{
					// A trailing space is appended for the non-web skin, unlike the web skin.
					m_ErrorLabel1.setText(message + " ");
				}
				m_ErrorLabel1.paintImmediately(m_ErrorLabel1.getVisibleRect());
			}
			if (isError)
				setEnabled((canTryAgain) && (isError));
		}
		/**
		 * Either flag false means that input is missing. If both are true the message is null, yet
		 * displayErrorMessage still runs and re-enables the form.
		 */
		public void displayBasicErrorMessage(boolean userName, boolean password)
		{
			String errorMessage = null;
			if ((!userName) && (!password))
				errorMessage = "You must enter a username and password.";
			else if (!userName)
				errorMessage = "You must enter a username.";
			else if (!password)
			{
				errorMessage = "You must enter a password.";
			}
			displayErrorMessage(errorMessage, true);
		}
		public void displayErrorMessage(String message, boolean canTryAgain)
		{
			if (m_ErrorLabel1 != null)
			{
				m_ErrorLabel1.setText(message);
				m_ErrorLabel1.setForeground(Color.red);
				m_ErrorLabel1.setVisible(true);
			}
			// With auto-login the form always stays disabled after an error, whatever canTryAgain
			// says.
			setEnabled(canTryAgain && !m_bAutoLogin);
		}
	}
}
