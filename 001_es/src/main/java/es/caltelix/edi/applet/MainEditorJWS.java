/*
 * Builds and runs a desktop editor window that embeds an office document bean next to a right-hand
 * panel of mark, save, export and print tools. init prepares the frame and then starts two
 * threads. The main worker validates the launch parameters, builds the GUI, downloads the document
 * and template, and starts the keep-alive threads. A daemon thread repeatedly calls the
 * controller's lock-all method. Button clicks reach actionPerformed, which sends each control to
 * its action; most long actions run inside a SwingWorker with the clicked control disabled until
 * they finish. The actions share url, appletParams, appletMarcas and the controller through
 * fields. The finish button and the window close go through finalitzar, which asks about unsaved
 * changes, destroys the launched processes and disconnects before exiting.
 */
package es.caltelix.edi.applet;

import static org.apache.commons.lang.StringUtils.isBlank;
import static org.apache.commons.lang.StringUtils.isNotBlank;
import static org.apache.commons.lang.StringUtils.isNotEmpty;

import cat.gencat.justicia.edi.applet.AppletBarProgressWorker;
import cat.gencat.justicia.edi.applet.CommonJWS;
import cat.gencat.justicia.edi.applet.dialog.AppletCercaMarquesDialog;
import cat.gencat.justicia.edi.applet.openoffice.AppletInterpretacio;
import cat.gencat.justicia.edi.applet.openoffice.VeureValorMarquesCommandInterceptor;
import cat.gencat.justicia.edi.applet.operations.DadesPlantillaDownload;
import cat.gencat.justicia.edi.applet.operations.PrinterHeaderFooter;
import cat.gencat.justicia.edi.applet.utils.AppletLogger;
import cat.gencat.justicia.edi.applet.utils.time.LoadEditorTime;

import com.sun.star.comp.beans.NoConnectionException;
import com.sun.star.io.IOException;

import es.caltelix.edi.applet.dialog.AppletDocumentInfoDialog;
import es.caltelix.edi.applet.dialog.AppletInfoDocumentParams;
import es.caltelix.edi.applet.dialog.EDIMessageDialog;
import es.caltelix.edi.applet.theme.EDIButton;
import es.caltelix.edi.applet.utils.AppletConfig;
import es.caltelix.edi.applet.utils.AppletException;
import es.caltelix.edi.applet.utils.AppletLocalization;
import es.caltelix.edi.applet.utils.AppletMessage;
import es.caltelix.edi.applet.utils.Document;
import es.caltelix.edi.applet.utils.EnumExtension;
import es.caltelix.edi.applet.utils.EnumModuls;
import es.caltelix.edi.applet.utils.SwingWorker;
import es.caltelix.edi.httpfiletransfer.client.ImprimirPaperOfici;
import es.caltelix.edi.httpfiletransfer.client.UserExperience;
import es.caltelix.edi.model.GrupMarquesResponseViewModel;
import es.caltelix.edi.model.MarcaResponseVieModel;
import es.caltelix.edi.model.MarquesDocumentResponseViewModel;
import es.caltelix.edi.model.SubValorResponseViewModel;
import es.caltelix.edi.model.Valor2ResolucioResponseViewModel;
import es.caltelix.edi.model.ValorResolucioResponseViewModel;
import es.caltelix.edi.model.dto.TreeNodesDTO;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.event.WindowStateListener;
import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeSelectionModel;

import org.apache.commons.lang.StringUtils;

/**
 * The frame is its own listener for button clicks and window events. Most Swing fields are created
 * on the main worker thread by pintarBotonesPanel and updateUserInterfaceJWS, so they stay null
 * until initialisation reaches that point.
 */
public class MainEditorJWS extends CommonJWS implements ActionListener, WindowListener, WindowStateListener {

    /**
     * Only hands the launch arguments to the base class; init builds everything else.
     */
    public MainEditorJWS (String[] args){
    	super(args);
    }

	/**
	 * Holds the browser and PDF reader processes started by obrirNavegador and obrirAcrobatReader,
	 * so finalitzar can destroy them when the editor closes. It is static because
	 * obrirAcrobatReader is static and adds to it too.
	 */
	private static List<Process> processList = new ArrayList<Process>();

	private static final long serialVersionUID = 1L;
	/**
	 * Pixel width kept for the right menu: the divider is placed at the window width minus this
	 * value, so a 1280-pixel-wide window puts it at 1030.
	 */
	private static final int MARGE_POS_DIVIDER = 250;

	/**
	 * Created in initFrame before any thread starts, so the lock thread and the main worker always
	 * find it set; the null checks cover calls that arrive before initFrame.
	 */
	private AppletControllerRevised appletControllerRevised = null;
	private AppletFusion appletFusion;
	private JCheckBox passwordCheckBox;
	private JPasswordField passwordTextField;

	private JLabel lblTitle;

	private JCheckBox sistFitxersCheckbox;
	private JButton canviColorMarques;
	private JButton fusionButton;
	private JButton obrirMarquesButton;
	private JButton cercaMarquesButton;
	private JButton saveAsButton;
	private JButton exportAsButton;
	private JButton marquesPersonalsButton;
	private JComboBox<String> exportComboBox;
	private JButton printButton;
	private JButton printButtonOFicial;
	private JButton finalitzaButton;
	private JButton botonExtra1;
	private JButton botonExtra2;
	/**
	 * Created with the field so initFrame can hand it to the controller before the GUI exists;
	 * descarregaDocument writes the opened document path into it, and pintarBottomPanel shows it
	 * read-only.
	 */
	private JTextField documentURLTextField= new JTextField();
	private JButton informacioButton;
	private JSplitPane areaTreball;
	private JPanel botonesPanel;
	/**
	 * Replaced by a new instance on every tree build in construirArbreMarquesAction, so the sort
	 * listener has to be attached again each time; it always sits at index 0 of menuDreta.
	 */
	private AppletMarcas appletMarcas;
	private JPanel menuDreta;
	/**
	 * Built once on the first personal-marks request and reused; later requests only make it
	 * visible again.
	 */
	private JFrame marquesPersonals = null;
	/**
	 * Built once from the first tree that contains a PF mark; later tree rebuilds do not refresh
	 * it.
	 */
	private JTree marquesPersonalsTree = null;

	private AppletBarProgressWorker barProgress;

	/**
	 * Recreated on every tree build; marquesPersonalsAction reads the last tree from it, so before
	 * any build it is null and that action ends in its error dialog.
	 */
	private AppletEDIXml appletEDIXml = null;

	/**
	 * Collects validation messages; they are shown once and the list is then replaced by a fresh
	 * one.
	 */
	private List<AppletMessage> appletMessages = null;

	/**
	 * Starts as the temp directory file URL (configuraRecursosApplet). descarregaDocument replaces
	 * it with the opened document's path, and isFusionadesMarquesPE can switch it to the first
	 * personal copy; save, export and fusion all act on its current value.
	 */
	private String url = null;
	/**
	 * Milliseconds between lock renewals, 300000 (five minutes) by default;
	 * ControlPrincipalRunnable overwrites it with the configured seconds times 1000, so 120
	 * becomes 120000. The lock loop reads it at every sleep, so a new value applies from the next
	 * cycle.
	 */
	public long tempsControlBloqueig = 300000;
	private transient Thread threadControlBloqueig = null;
	private transient Thread threadKeepSessionAlive = null;
	private transient Thread threadkeepJWTToken = null;
	/**
	 * Created empty by the main worker and passed to both fusion methods.
	 */
	private transient Map<String, Object> initialValues;
	/**
	 * When both filters are blank, the tree build asks for the complete tree; otherwise it asks
	 * for the filtered one.
	 */
	private String filtreNomMarca;
	private String filtreIdMarca;
	/**
	 * Sort order passed to every tree build; setOrdenacioInicial resets it to "C" for IJU and to
	 * "N" for other modules, and the panel's sort listener changes it afterwards.
	 */
	private String ordenacioMarques = "C";

	/**
	 * Set in initFrame and sent with the load-time report once loading ends.
	 */
	private long initTime = 0;
	/**
	 * Holds the failure so the submitted trace task can read it after the catch block ends.
	 */
	private transient Throwable currentException = null;

	/**
	 * Set when consultaEdicio arrives as "F", which is then rewritten to "E"; in that mode save
	 * stays disabled and the mark buttons are enabled.
	 */
	private boolean esPressons = false;

	/**
	 * reg query command for the PDF reader's App Paths key; getProgramPathByRegistry parses its
	 * output.
	 */
	private static final String ACROBAT_READER_REG_KEYS = "reg query \"HKLM\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\App Paths\\Acrord32.exe\"";
	/**
	 * Marks the value type in reg output; the path is read after the first occurrence.
	 */
	private static final String REGSTR_TOKEN = "REG_SZ";
	/**
	 * Has no closing quote: each *_EXE constant adds the executable's subkey and that closing
	 * quote.
	 */
	private static final String NAVEGADOR_REG_KEYS = "reg query \"HKLM\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\App Paths";

	public static final String FIREFOX_EXE = "\\firefox.exe\"";
	public static final String CHROME_EXE = "\\chrome.exe\"";
	public static final String EDGE_EXE = "\\msedge.exe\"";

	private JList<String> documentsPersonalsList;

	private JScrollPane scrollPane;
	/**
	 * Filled by revisedDocument with one entry per personal copy; the list and its title stay
	 * hidden until more than one copy exists.
	 */
	private DefaultListModel<String> documentsPersonalsModel = new DefaultListModel<String>();
	JLabel docsPersonalsListTitle = new JLabel("Documents personals generats");

	private UIEDI uiEdi;
	/**
	 * Offset inside the title bar where the mouse was pressed; dragging places the window at the
	 * screen point minus this offset, so it does not jump under the cursor.
	 */
	int pressY;
	int pressX;


	/**
	 * initFrame runs first, so the controller exists before either thread starts. The slow loading
	 * runs on the main worker thread, so init returns at once. The lock thread is a daemon and
	 * does not keep the JVM alive.
	 */
	public void init() {
		AppletLogger.warn("MainEditorJWS::init()");

		initFrame();

		ControlPrincipalRunnable runnableControlPrincipal = new ControlPrincipalRunnable();
		Thread threadPrincipal = new Thread(runnableControlPrincipal);
		threadPrincipal.start();


		ControlBloqueigRunnable runnableControlBloqueig = new ControlBloqueigRunnable();
		threadControlBloqueig = new Thread(runnableControlBloqueig);
		threadControlBloqueig.setDaemon(true);
		threadControlBloqueig.start();

	}

	/**
	 * The minimum size is half of whatever size the frame has after commonInit; for example,
	 * 1200x800 gives 600x400.
	 */
	private void initFrame() {
		initTime = System.currentTimeMillis();
		commonInit();
		addWindowListener(this);
		appletControllerRevised = new AppletControllerRevised(true, isLO6, documentURLTextField);
		printAppletInfo();
		addWindowStateListener(this);

		this.setMinimumSize(new Dimension(this.getWidth() / 2, this.getHeight() / 2));
	}


	/**
	 * Builds a red title strip with minimise, maximise and close labels. A press records the
	 * offset, a drag moves the window, and a double-click toggles maximise.
	 */
	private void initTitleBar() {
		JPanel pnlTop = new JPanel();

		JPanel pnlActions = new JPanel();
		JLabel lblMinimize = new JLabel();
		JLabel lblMaximize = new JLabel();
		JLabel lblClose = new JLabel();
		JPanel pnlTitle = new JPanel();
		JLabel lblIcon = new JLabel();
		lblTitle = new JLabel();

		pnlTop.setBackground(new java.awt.Color(183, 18, 42));
		pnlTop.addMouseMotionListener(new java.awt.event.MouseMotionAdapter() {
			@Override
			public void mouseDragged(java.awt.event.MouseEvent evt) {
				pnlTopMouseDragged(evt);
			}
		});
		pnlTop.addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
			public void mouseClicked(java.awt.event.MouseEvent evt) {
				pnlTopMouseClicked(evt);
			}
			@Override
			public void mousePressed(java.awt.event.MouseEvent evt) {
				pnlTopMousePressed(evt);
			}
		});
		pnlTop.setLayout(new BorderLayout());

		pnlActions.setBackground(new java.awt.Color(183, 18, 42));
		pnlActions.setLayout(new FlowLayout(FlowLayout.RIGHT));


		lblMinimize.setIcon(new ImageIcon(getClass().getResource("/icons/minus.png")));
		lblMinimize.addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
			public void mousePressed(java.awt.event.MouseEvent evt) {
				lblMinimizeMousePressed(evt);
			}
		});
		pnlActions.add(lblMinimize);

		lblMaximize.setIcon(new ImageIcon(getClass().getResource("/icons/rectangle.png")));
		lblMaximize.addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
			public void mousePressed(java.awt.event.MouseEvent evt) {
				lblMaximizeMousePressed(evt);
			}
		});
		pnlActions.add(lblMaximize);

		lblClose.setIcon(new ImageIcon(getClass().getResource("/icons/multiply.png")));
		lblClose.addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
			public void mousePressed(java.awt.event.MouseEvent evt) {
				lblCloseMousePressed(evt);
			}
		});
		pnlActions.add(lblClose);

		pnlTop.add(pnlActions, BorderLayout.LINE_END);

		pnlTitle.setBackground(new java.awt.Color(183, 18, 42));
		pnlTitle.setPreferredSize(new Dimension(200, 30));
		pnlTitle.setLayout(new FlowLayout(FlowLayout.LEFT, 10, 8));

		lblIcon.setIcon(new ImageIcon(getClass().getResource("/icons/icon_18.jpg")));
		pnlTitle.add(lblIcon);

		lblTitle.setForeground(new java.awt.Color(255, 255, 255));
		pnlTitle.add(lblTitle);


		pnlTop.add(pnlTitle, BorderLayout.LINE_START);
		this.getContentPane().add(pnlTop, BorderLayout.PAGE_START);
	}

	  private void pnlTopMouseDragged(java.awt.event.MouseEvent evt) {
	        int x = evt.getXOnScreen();
	        int y = evt.getYOnScreen();
	        this.setLocation(x - pressX, y - pressY);
	    }

	    private void pnlTopMouseClicked(java.awt.event.MouseEvent evt) {
	        // The isConsumed check skips double-clicks that another listener has already handled.
	        if (evt.getClickCount() == 2 && !evt.isConsumed()) {
	            if (this.getExtendedState() == this.MAXIMIZED_BOTH) {
	                this.setExtendedState(this.NORMAL);
	            } else {
	                this.setExtendedState(this.MAXIMIZED_BOTH);
	            }
	        }
	    }

	  private void pnlTopMousePressed(java.awt.event.MouseEvent evt) {
	        pressX = evt.getX();
	        pressY = evt.getY();
	    }

	  private void lblMinimizeMousePressed(java.awt.event.MouseEvent evt) {
	        this.setState(ICONIFIED);
	    }

	private void lblMaximizeMousePressed(java.awt.event.MouseEvent evt) {
		if (this.getExtendedState() == this.MAXIMIZED_BOTH) {
			this.setExtendedState(this.NORMAL);
		} else {
			this.setExtendedState(this.MAXIMIZED_BOTH);
		}
	}

	private void lblCloseMousePressed(java.awt.event.MouseEvent evt) {
		// Exits at once; unlike finalitzar, it neither asks about unsaved changes nor disconnects
		// or unlocks documents.
		System.exit(0);
	}


	/**
	 * The notifier comes from the base class; these three methods report load success, load
	 * failure and close.
	 */
	private void callAppletLoaded() {
		notificador.notificarAppletLoaded();
	}

	private void callAppletFailed() {
		notificador.notificarAppletError(AppletLocalization.getAppletMessages().getString("error.carregaApplet"));
	}

	private void callAppletClosed() {
		notificador.notificarAppletClosed();
	}

	/**
	 * The order matters. Interrupting the lock thread first ends its loop so it stops calling the
	 * lock-all method, and the documents are unlocked later. The office bean is disconnected under
	 * the AWT tree lock, then every document is unlocked, and shutdownNow drops the queued tasks;
	 * the number of tasks never run is logged. Any failure is logged and the process still exits.
	 * Without a controller, it only exits.
	 */
	private void desconnexio() {
		if (appletControllerRevised != null) {
			try {
				// This thread field is set in init before the controller work runs.
				threadControlBloqueig.interrupt();
				appletControllerRevised.destruirAssociatedComponents();

				synchronized( getTreeLock() ) {
					appletControllerRevised.disconnectOpenOffice();
				}

				appletControllerRevised.desbloquejarTotsDocuments (appletParams);

				List<Runnable> notClosed = appletControllerRevised.getExecutorService().shutdownNow();
				AppletLogger.warn("Runnables notClosed: "+ notClosed.size());

			} catch (Exception e) {
				AppletLogger.error(e.getMessage(), e);
			}
		}
		System.exit(0);
	}

	/**
	 * The search button is checked before the else-if chain because that chain never tests it; the
	 * other sources are compared by identity. Print, export, checkboxes, info, colour, finish and
	 * the extra buttons run directly. Official print, save and fusion run inside a SwingWorker
	 * that disables the button and re-enables it in finally.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {

		actionCercaMarquesButton(e);

		if (e.getSource() == printButton) {
			printAction();

		} else if (e.getSource() == printButtonOFicial) {

			new SwingWorker() {
				@Override
				public Object construct() {
					printButtonOFicial.setEnabled(false);
					try {
						printActionOficial();

					} finally {
						printButtonOFicial.setEnabled(true);
					}
					return 0;
				}
			};

		} else if (e.getSource() == saveAsButton) {

			new SwingWorker() {
				@Override
				public Object construct() {
					saveAsButton.setEnabled(false);
					try {
						saveAsAction();
					} finally {
						saveAsButton.setEnabled(true);
					}
					return 0;
				}
			};

		} else if (e.getSource() == fusionButton) {

			new SwingWorker() {
				@Override
				public Object construct() {
					fusionButton.setEnabled(false);
					try {
						fusionMarksAction();
					} finally {
						// Fusion does not always re-enable its button; see
						// enableFusionadesMarquesPEButton.
						enableFusionadesMarquesPEButton();
					}
					return 0;
				}
			};


		} else if (e.getSource() == marquesPersonalsButton) {

			marquesPersonalsAction();

		} else if (e.getSource() == exportAsButton) {

			exportAsAction();

		} else if (e.getSource() == passwordCheckBox) {

			passwordCheckBoxAction();

		} else if (e.getSource() == obrirMarquesButton) {

			obrirMarquesAction();

		} else if (e.getSource() == sistFitxersCheckbox) {

			sistFitxersCheckboxAction();

		} else if (e.getSource() == informacioButton) {

			mostraInfoDocument();

		} else if (e.getSource() == canviColorMarques) {

			appletControllerRevised.changeInputFields();

		} else if (e.getSource() == finalitzaButton) {

			finalitzar();

		} else if (e.getSource() == botonExtra1) {

			obrirNavegador("boto1");

		} else if (e.getSource() == botonExtra2) {

			obrirNavegador("boto2");
		}
	}

	private void actionCercaMarquesButton(ActionEvent e) {
		if (e.getSource() == cercaMarquesButton) {
			cercaMarquesAction();}
	}

	/**
	 * Once the controller reports the personal marks as fused, the fusion button stays disabled.
	 */
	private void enableFusionadesMarquesPEButton() {
		if (!appletControllerRevised.isFusionadesMarquesPE()) {
			fusionButton.setEnabled(true);
		}
	}

	/**
	 * The boto1 and boto2 parameters have the form "label@value": the part before '@' is the
	 * button label (updateUserInterfaceJWS), and the part after it is decoded and appended to
	 * pathServidor to form the page address. A parameter without '@', or any other failure, is
	 * logged and shown as an error dialog.
	 */
	private void obrirNavegador(String argumentKey) {

		try {
			StringBuilder sb = new StringBuilder();
			sb.append(appletParams.get("pathServidor"));

			// This local url shadows the document url field, which stays unchanged.
			String url = decode(appletParams.get(argumentKey).split("@")[1]);
			String navegador = appletParams.get("navegador");

			sb.append(url);

			String navRegKeys = null;
			// A blank or unrecognised navegador falls back to the same key as the first option;
			// names are compared case-insensitively.
			if(navegador == null || navegador.isEmpty()) {
				navRegKeys = NAVEGADOR_REG_KEYS + FIREFOX_EXE;
			} else if ("FIREFOX".equalsIgnoreCase(navegador)) {
				navRegKeys = NAVEGADOR_REG_KEYS + FIREFOX_EXE;
			} else if ("CHROME".equalsIgnoreCase(navegador)) {
				navRegKeys = NAVEGADOR_REG_KEYS + CHROME_EXE;
			} else if ("EDGE".equalsIgnoreCase(navegador)) {
				navRegKeys = NAVEGADOR_REG_KEYS + EDGE_EXE;
			} else {
				navRegKeys = NAVEGADOR_REG_KEYS + FIREFOX_EXE;
			}

			String browserPath = getProgramPathByRegistry(navRegKeys);

			File f = null;
			if (browserPath != null) {
				f = new File(browserPath);
			}

			// The path must exist on disk; a missing registry value or file shows the error dialog
			// instead of starting a process.
			if (f != null && f.exists()) {
				AppletLogger.warn("**> Navegador (" +(isNotBlank(navegador) ? navegador : "default: firefox") +") trobat a url: " + f.getAbsolutePath());

				ProcessBuilder processBuilder = new ProcessBuilder();

				// The browser gets the "-new-window" switch plus the full address as separate
				// arguments, so spaces in the address stay inside one argument.
				processBuilder.command(f.getAbsolutePath(),"-new-window",sb.toString());

				AppletLogger.warn("**> " + argumentKey +" url: " + sb.toString());

				Process p = processBuilder.start();
				// Kept so finalitzar can destroy the browser when the editor closes.
				processList.add(p);
			} else {
				AppletLogger.warn("**> NO s'ha trobat cap versi\u00f3 del navegador: " + navegador);
				mostraException("error.open.navegador");
			}
		} catch(Exception ex) {
			AppletLogger.error(ex.getMessage(), ex);
			mostraException("error.open.navegador");
		}
	}

	/**
	 * Runs a reg query command and returns the first REG_SZ value in its output, or null when the
	 * token is missing or anything fails. For a line like "    (Default)    REG_SZ
	 * C:\App\x.exe", everything after the token is trimmed, giving "C:\App\x.exe".
	 */
	public static String getProgramPathByRegistry(String key) {
		try {
			Process process = Runtime.getRuntime().exec(key);
			// Output is drained on its own thread while waitFor blocks, so a full pipe cannot
			// stall the child process; join makes sure all of the output has been read before it
			// is parsed.
			StreamReader reader = new StreamReader(process.getInputStream());

			reader.start();
			process.waitFor();
			reader.join();

			String result = reader.getResult();
			int p = result.indexOf(REGSTR_TOKEN);

			if (p == -1)
				return null;

			String firstSubString = result.substring(p + REGSTR_TOKEN.length()).trim();
			// the value ends at its line's "\r\n", or at the end of the output when it is the last line
			return firstSubString.split("\r?\n")[0];
		} catch (Exception e) {
		}
		return null;

	}

	/**
	 * Copies a stream into a StringWriter one byte at a time, with each byte written as one char.
	 * An IOException ends the copy silently with whatever was read so far. getResult is complete
	 * only after the thread has been joined.
	 */
	public static class StreamReader extends Thread {
		private InputStream is;
		private StringWriter sw;

		public StreamReader(InputStream is) {
			this.is = is;
			sw = new StringWriter();
		}

		@Override
		public void run() {
			try {
				int c;
				while ((c = is.read()) != -1)
					sw.write(c);
			} catch (java.io.IOException e) {
			}
		}

		public String getResult() {
			return sw.toString();
		}
	}

	/**
	 * The dialog gets a fresh JFrame as its parent and is created after a configured delay; an
	 * interrupt only cuts the delay short. isAccepted is read straight after construction. On
	 * accept, the tree is marked stale, the filters are stored, and a worker rebuilds the tree
	 * with the mark controls disabled.
	 */
	private void cercaMarquesAction() {
		Frame frame = JOptionPane.getFrameForComponent(new JFrame());

		try {
			Thread.sleep(AppletConfig.getTimeoutDialegs());
		} catch (InterruptedException e2) {
		}

		AppletCercaMarquesDialog cercaMarquesDialog = new AppletCercaMarquesDialog(frame,
				AppletLocalization.getAppletMessages().getString("dialog.cercaMarques.title2"));

		if (cercaMarquesDialog.isAccepted()) {


			appletMarcas.setArbreMarquesCalculat(false);
			filtreNomMarca = cercaMarquesDialog.getFiltreNomMarca();
			filtreIdMarca = cercaMarquesDialog.getFiltreIdMarca();

			new SwingWorker() {
				@Override
				public Object construct() {
					obrirMarquesButton.setEnabled(false);
					cercaMarquesButton.setEnabled(false);
					if (appletMarcas != null) {
						appletMarcas.setOrdenacioButtonEnable(false);
					}
					try {
						// Visibility is read before the rebuild because
						// construirArbreMarquesAction swaps appletMarcas for a new instance; if
						// the panel was hidden, it is then opened and the button label switches to
						// "close".
						boolean isVisible =appletMarcas.isVisible();
						construirArbreMarquesAction();
						if (!isVisible) {
							obrirMarquesButton.setText(AppletLocalization.getAppletMessages().getString("applet.button.tancarMarques"));
							appletMarcas.setVisible(true);
						}
					} finally {
						obrirMarquesButton.setEnabled(true);
						cercaMarquesButton.setEnabled(true);
						if (appletMarcas != null) {
							appletMarcas.setOrdenacioButtonEnable(true);
						}
					}
					return 0;
				}
			};
		}
	}

	/**
	 * Toggles the marks panel. Opening with no calculated tree asks whether to build it. The IJU
	 * module builds it whatever the answer, and the panel is shown even when the user declines.
	 * Closing only hides it. The button labels follow the state.
	 */
	private void obrirMarquesAction() {

		new SwingWorker() {
			@Override
			public Object construct() {
				obrirMarquesButton.setEnabled(false);
				cercaMarquesButton.setEnabled(false);
				if (appletMarcas != null) {
					appletMarcas.setOrdenacioButtonEnable(false);
				}
				try {
					boolean isVisible = appletMarcas.isVisible();
					if (!isVisible) {

						if (!appletMarcas.isArbreMarquesCalculat()) {

							int result = EDIMessageDialog.showDialog(
									null, AppletLocalization.getAppletMessages().getString("dialog.cercaMarques.warning1"),
									AppletLocalization.getAppletMessages().getString("dialog.cercaMarques.title2"),
									JOptionPane.YES_NO_OPTION,
									EDIMessageDialog.MessageIcon.WARNING);

							if ("IJU".equals(appletParams.get("modul")) || result == JOptionPane.YES_OPTION) {
								construirArbreMarquesAction();
							}
						}
						obrirMarquesButton.setText(AppletLocalization.getAppletMessages().getString("applet.button.tancarMarques"));
						appletMarcas.setVisible(true);
					} else {
						obrirMarquesButton.setText(AppletLocalization.getAppletMessages().getString("applet.button.obrirMarques"));
						appletMarcas.setVisible(false);
					}
				} finally {
					obrirMarquesButton.setEnabled(true);
					cercaMarquesButton.setEnabled(true);
					if (appletMarcas != null) {
						appletMarcas.setOrdenacioButtonEnable(true);
					}
				}
				return 0;
			}
		};
	}


	/**
	 * A new XML helper is used for each build, and the old panel's tree is disabled while the
	 * server request runs. In finally, the tree of whichever panel is current is re-enabled: the
	 * new one on success, the old one if the build failed before the swap.
	 */
	private void construirArbreMarquesAction() {
		try {
			appletEDIXml = new AppletEDIXml();
			appletMarcas.activarArbre(false);

			boolean filtrat = false;
			String idPlantilla = appletParams.get("infoIdPlantilla");
			if (StringUtils.isBlank(filtreNomMarca) && StringUtils.isBlank(filtreIdMarca)) {
				appletEDIXml.construirArbreMarquesComplert(appletControllerRevised, appletParams, ordenacioMarques);
			} else {
				filtrat = true;
				appletEDIXml.construirArbreMarquesFiltrat(appletControllerRevised, appletParams, filtreNomMarca, filtreIdMarca, ordenacioMarques);
			}

			// A null tree gets the "no marks found" panel; personal marks are hidden and the toggle
			// label is reset to "open".
			if (appletEDIXml.getArbreMarques() != null) {

				// The new panel goes back in at index 0, where updateUserInterfaceJWS first placed
				// it, so the rest of menuDreta keeps its order.
				menuDreta.remove(appletMarcas);
				// The new panel gets the filter flag, the mark helper, the template id and the
				// current sort order; it is marked as calculated so the open action does not ask
				// again.
				appletMarcas = new AppletMarcas(appletControllerRevised, filtrat, appletEDIXml.getArbreMarques(), appletParams.get("helperMarques"), idPlantilla, ordenacioMarques);
				appletMarcas.setArbreMarquesCalculat(true);
				appletMarcas.setOrdenacioMarquesListener(  new AppletMarcas.OrdenacioMarquesListener() {
					@Override
					public void onOrdenacioChange(String ordenacio) {
						reordenarMarquesAction(ordenacio);
					}
				});
				menuDreta.add(appletMarcas,0);

				// If the tree has no PF marks, the personal-marks button keeps whatever state it
				// had before.
				if (appletEDIXml.isPersonalMarksPF()) {
					marquesPersonalsButton.setEnabled(true);
					marquesPersonalsButton.setVisible(true);
				}
			} else {
				menuDreta.remove(appletMarcas);
				appletMarcas = new AppletMarcas();
				appletMarcas.setOrdenacioMarquesListener(  new AppletMarcas.OrdenacioMarquesListener() {
					@Override
					public void onOrdenacioChange(String ordenacio) {
						reordenarMarquesAction(ordenacio);
					}
				});
				menuDreta.add(appletMarcas,0);

				marquesPersonalsButton.setEnabled(false);
				marquesPersonalsButton.setVisible(false);
				this.obrirMarquesButton.setText(AppletLocalization.getAppletMessages().getString("applet.button.obrirMarques"));
			}
		} catch (AppletException e) {
			AppletLogger.error(e.getMessage(), e);
			mostraAppletException(e);
		} catch (Exception e) {
			AppletLogger.error(e.getMessage(), e);
			mostraException("error.open.downloadMarks.1");
		} finally {
			appletMarcas.activarArbre(true);
		}
		// Revalidate so the layout picks up the swapped panel.
		menuDreta.revalidate();
	}

	/**
	 * The export button and format combo are shown and enabled only while the filesystem checkbox
	 * is ticked.
	 */
	private void sistFitxersCheckboxAction() {
		boolean estat = false;
		if (sistFitxersCheckbox.isSelected()) {
			estat = true;
		}
		exportAsButton.setEnabled(estat);
		exportAsButton.setVisible(estat);
		exportComboBox.setEnabled(estat);
		exportComboBox.setVisible(estat);
	}

	private void reordenarMarquesAction(String ordenacioMarques) {
		// Stored before the rebuild, because construirArbreMarquesAction reads the field.
		this.ordenacioMarques = ordenacioMarques;

		new SwingWorker() {
			@Override
			public Object construct() {
				obrirMarquesButton.setEnabled(false);
				cercaMarquesButton.setEnabled(false);
				if (appletMarcas != null) {
					appletMarcas.setOrdenacioButtonEnable(false);
				}
				try {
					construirArbreMarquesAction();
				} finally {
					obrirMarquesButton.setEnabled(true);
					cercaMarquesButton.setEnabled(true);
					if (appletMarcas != null) {
						appletMarcas.setOrdenacioButtonEnable(true);
					}
				}
				return 0;
			}
		};
	}

	private void mostraInfoDocument() {
		// Shows the parameters that validacioDadesInformatives gathered during startup.
		AppletDocumentInfoDialog.showDialog(appletParams.getAppletInfoDocumentParams());
	}

	/**
	 * Fuses the marks into the document at url, using the launch parameters. An AppletException
	 * shows its own message; any other failure shows a generic fusion error. The result goes
	 * through fusionMarksManageResult.
	 */
	private void fusionMarksAction() {
		try {
			List<Document> generatedPersonalDocuments = appletFusion.fusionAction(appletControllerRevised, url,
					appletParams, initialValues);
			fusionMarksManageResult(generatedPersonalDocuments);
		} catch (AppletException e) {
			AppletLogger.error(e.getMessage(), e);
			mostraAppletException(e);
		} catch (Exception e) {
			AppletLogger.error(e.getMessage(), e);
			mostraException("error.fussion.inesperat");
		}
	}

	/**
	 * Public entry point for the same flow, applied to the mark at screen position x, y.
	 */
	public void fusionMarksPositionAction(int x, int y) {
		try {
			List<Document> generatedPersonalDocuments = appletFusion.fusionarMarcaPosicio(x, y, appletControllerRevised, url,
					appletParams, initialValues);
			fusionMarksManageResult(generatedPersonalDocuments);
		} catch (AppletException e) {
			AppletLogger.error(e.getMessage(), e);
			mostraAppletException(e);
		} catch (Exception e) {
			AppletLogger.error(e.getMessage(), e);
			mostraException("error.fussion.inesperat");
		}
	}

	/**
	 * Builds one error message when the fusion reports errors: the header holds the total count,
	 * and at most 20 mark errors follow, one per line, then "...". With 25 errors, the header says
	 * 25, lists 20 and ends with "...". The url and the copy list are still updated afterwards.
	 */
	private void fusionMarksManageResult(List<Document> generatedPersonalDocuments) {
		Set<String> markErrors = appletFusion.getControlErrors();
		if (!markErrors.isEmpty()) {
			StringBuilder message = new StringBuilder(AppletLocalization.getAppletMessages().getString("error.fussion1"));
			message.append(" "+ markErrors.size()+" ");
			message.append(AppletLocalization.getAppletMessages().getString("error.fussion2"));
			int numErrors = 0;
			for (Iterator<String> it = markErrors.iterator(); it.hasNext();) {
				message.append(it.next());
				numErrors++;
				if (it.hasNext()) {
					message.append("\n");
				}
				if (numErrors == 20) {
					message.append("...");
					break;
				}
			}
			try {
	            // Waits twice the dialog timeout before showing the error dialog; an interrupt
	            // shortens the wait.
	            Thread.sleep(AppletConfig.getTimeoutDialegs() * 2);
	        } catch (InterruptedException e) { }
			EDIMessageDialog.showDialog(
					null, message.toString(), AppletLocalization.getAppletMessages().getString("error.title"),
					JOptionPane.OK_CANCEL_OPTION, EDIMessageDialog.MessageIcon.ERROR);
		}
		isFusionadesMarquesPE(generatedPersonalDocuments);
		revisedDocument(generatedPersonalDocuments);
	}


	/**
	 * Returns nothing despite its name. Only when the marks are fused, indOriginal is "N" and at
	 * least one copy exists does it point url at the first copy, so later save and export act on
	 * that copy.
	 */
	public void isFusionadesMarquesPE(List<Document> generatedPersonalDocuments) {

		if(appletControllerRevised.isFusionadesMarquesPE()
			&& "N".equals(appletParams.get("indOriginal"))
			&& generatedPersonalDocuments!= null
			&& generatedPersonalDocuments.size() >0) {
			url = generatedPersonalDocuments.get(0).getDocumentUrl();
		}
	}

	/**
	 * Appends the new copies to the controller's generated document. The list shows only when more
	 * than one copy exists; with a single copy, the list stays as it was.
	 */
	private void revisedDocument(List<Document> generatedPersonalDocuments) {
		AppletLogger.info("Paso por aqu\u00ED: " +"revisedDocument");

		Document document = appletControllerRevised.getGeneratedDocument();
		if(generatedPersonalDocuments != null && !generatedPersonalDocuments.isEmpty()) {
			document.getDocumentsPe().addAll(generatedPersonalDocuments);
			AppletLogger.info("generatedPersonalDocuments.size() : "+ generatedPersonalDocuments.size());
			if (generatedPersonalDocuments.size() > 1) {

				for (Document doc : generatedPersonalDocuments) {
					// The list model and getDocumentsPe are appended in the same order, and
					// DocumentsListListener maps a list index straight to getDocumentsPe.
					documentsPersonalsModel.addElement(doc.getDocumentListNom());
				}

				if (StringUtils.equals(appletParams.get("indOriginal"), "N")) {
					// Selecting index 0 fires the list listener, which loads the first copy into
					// the editor.
					documentsPersonalsList.setSelectedIndex(0);
				}

				docsPersonalsListTitle.setVisible(true);
				scrollPane.setVisible(true);
				menuDreta.validate();
			}

		}
	}

	/**
	 * When validarPreDesar is set, the notifier must approve first; false stops the save. The
	 * modified flag is cleared before the personal-marks check. A null from getMarquesPE means the
	 * user cancelled. This method is also called from finalitzar and from the crearAmbDesat task
	 * in initJWS.
	 */
	private void saveAsAction() {
		boolean desar =true;

		if (StringUtils.isNotBlank(appletParams.get("validarPreDesar"))) {
			AppletLogger.info("Prevalidacion Desar");
			desar = notificador.validarPreDesar(appletParams);
		}

		if (desar) {

			appletControllerRevised.setDocumentsModificatsNoDesats(false);
			Boolean  marquesPE = getMarquesPE();
			if (marquesPE == null) {
				return;
			}
			saveDocuments(marquesPE);
		}

	}

	/**
	 * Enables every command for the save and, when the document has no personal marks, disables
	 * the EJCAT commands again in finally. The save returns an id array, or null when it produces
	 * nothing. Entry 0 is the saved document id, which is locked. Entry 1 lists the copied ids.
	 * When the save did not go to the filesystem, the ids are handed to the notifier.
	 */
	private void saveDocuments(Boolean marquesPE) {
		try {
			if (!marquesPE) {
				appletControllerRevised.enableAllCommands();
			}
			boolean passCheckBox = false;
			String passwordText = "";
			boolean documCheckBox = false;
			appletControllerRevised.enableAllCommands();
			passCheckBox = passwordCheckBox.isSelected();
			// getPassword returns a char array; it is turned into a String for the save call.
			passwordText = new String(passwordTextField.getPassword());
			documCheckBox = sistFitxersCheckbox.isSelected();
			addGeneratedDocumentsIfEmpty();
			AppletSaveAs appletSaveAs = new AppletSaveAs();
			String[] idList = appletSaveAs.saveAsAction(passCheckBox, passwordText, documCheckBox, appletControllerRevised,
					appletParams, url);
			if (idList != null) {
				if (StringUtils.isNotBlank( idList[0])) {
					appletControllerRevised.afegirDocumentPerBloquejar(idList[0]);
				}
				addCopiedIdDocuments(idList);
				addMarquesPlantillaIJU();
				retornIdDocuments(documCheckBox, idList);

				showSaveAsTRA();
			}
		} catch (AppletException e) {
			AppletLogger.error(e.getMessage(), e);
			mostraAppletException(e);
		} catch (Exception e) {
			AppletLogger.error(e.getMessage(), e);
			mostraException("error.saveas.document");
		} finally {
			if (!marquesPE) {
				appletControllerRevised.disableEJCATCommands();
			}
		}
	}

	/**
	 * Returns null to cancel the save, otherwise whether the document has personal-mark
	 * recipients. With "a,b,c" as destinatarisPE: unfused marks give a warning and a cancel; with
	 * two copies created against three recipients, the user is asked, and only No cancels. A blank
	 * value returns false without any prompt.
	 */
	private Boolean getMarquesPE(){
		boolean marquesPE = false;

		if (isNotBlank( appletParams.get("destinatarisPE"))) {
			marquesPE = appletParams.get("destinatarisPE").split(",").length>0;

			if (appletParams.get("destinatarisPE").split(",").length > 0 && !appletControllerRevised.isFusionadesMarquesPE()) {
				EDIMessageDialog.showDialog(
						null,
						AppletLocalization.getAppletMessages().getString("pregunta.marquesPE.nofusionada"),
						AppletLocalization.getAppletMessages().getString("warning.title"),
						JOptionPane.OK_CANCEL_OPTION,
						EDIMessageDialog.MessageIcon.WARNING);
				return null;
			}

			if (appletParams.get("destinatarisPE").split(",").length != appletControllerRevised.getNumCopiesPersonalsCreades()) {
				int resposta = EDIMessageDialog.showDialog(new JFrame(), AppletLocalization.getAppletMessages().getString("pregunta.marquesPE"),
						AppletLocalization.getAppletMessages().getString("warning.title"), JOptionPane.YES_NO_OPTION,
						EDIMessageDialog.MessageIcon.CONFIRMATION);
				if (resposta == JOptionPane.NO_OPTION) {
					return null;
				}
			}
		}

		return marquesPE;
	}

	/**
	 * Save and print need a generated document; this creates one for the current url when the
	 * controller has none.
	 */
	private void addGeneratedDocumentsIfEmpty() {
		if (appletControllerRevised.getGeneratedDocument() == null) {
			Document document = new Document(url);
			appletControllerRevised.setGeneratedDocument(document);
		}
	}

	/**
	 * Entry 1 is a comma list whose entries each lock the id before their first '|': "12|a,13|b"
	 * locks 12 and 13. A failed lock is logged and the remaining entries still go through.
	 */
	private void addCopiedIdDocuments(String[] idList) {
		if (isNotBlank( idList[1])) {
			String[] idsDocumentsPE = idList[1].split("[,]");
			for (String idDocumentPE : idsDocumentsPE) {
				try {
					appletControllerRevised.afegirDocumentPerBloquejar(idDocumentPE.split("[|]")[0]);
				} catch (Exception e) {
					AppletLogger.error(e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * IJU only. Refreshes the template mark list, joins it with '|' and stores it encoded in
	 * marquesPlantilles, so [5, 9, 12] becomes the encoding of "5|9|12". An empty list stores "";
	 * a null first element leaves the parameter unchanged. An encoding failure propagates to
	 * saveDocuments' catch.
	 */
	private void addMarquesPlantillaIJU() throws UnsupportedEncodingException {
		if ("IJU".equals(appletParams.get("modul"))) {
			appletControllerRevised.updateLlistaMarquesPlantilla();
			if (!appletControllerRevised.getCurrentLlistaMarquesPlantilla().isEmpty()) {
				StringBuilder sb = new StringBuilder();
				Iterator<Long> llistaMarquesPlantilla = appletControllerRevised.getCurrentLlistaMarquesPlantilla().iterator();
				Long primeraMarca = llistaMarquesPlantilla.next();
				if (primeraMarca != null) {
					sb.append(String.valueOf(primeraMarca));
					while(llistaMarquesPlantilla.hasNext()) {
						sb.append("|").append(String.valueOf(llistaMarquesPlantilla.next()));
					}

					appletParams.set("marquesPlantilles", encode(sb.toString()));
				}
			} else {
				appletParams.set("marquesPlantilles", "");
			}
		}
	}


	private void retornIdDocuments(boolean documCheckBox, String[] idList) {
		// Only saves that did not go to the filesystem are reported to the notifier.
		if (!documCheckBox) {
			notificador.notificarUploadDocumentum(idList, appletParams);
		}
	}

	private void showSaveAsTRA() {
		if ("TRA".equals(appletParams.get("modul"))) {
			EDIMessageDialog.showDialog(this,AppletLocalization.getAppletMessages().getString("ok.saveas.document"),
					AppletLocalization.getAppletMessages().getString("information.title"),
					JOptionPane.OK_CANCEL_OPTION,EDIMessageDialog.MessageIcon.INFO);
		}
	}

	/**
	 * Shows the localized text for the given message key as an error.
	 */
	private void mostraException(String key) {
		EDIMessageDialog.showDialog(
				null,
				AppletLocalization.getAppletMessages().getString(key),
				AppletLocalization.getAppletMessages().getString("error.title"),
				JOptionPane.OK_CANCEL_OPTION,
				EDIMessageDialog.MessageIcon.ERROR);
	}

	/**
	 * Shows the exception's own message rather than a localized key.
	 */
	private void mostraAppletException(AppletException ae) {
		EDIMessageDialog.showDialog(
				null,
				ae.getMessage(),
				AppletLocalization.getAppletMessages().getString("error.title"),
				JOptionPane.OK_CANCEL_OPTION,
				EDIMessageDialog.MessageIcon.ERROR);
	}

	/**
	 * Exports in the format chosen in the combo. A null result means nothing is reported;
	 * otherwise, non-filesystem exports are passed to the notifier and a success message is shown,
	 * worded for a template when esPlantDoc is "P".
	 */
	private void exportAsAction() {
		try {
			String formatSelected = (String) exportComboBox.getSelectedItem();
			boolean documCheckBox = sistFitxersCheckbox.isSelected();
			AppletExport ex = new AppletExport();
			Object[] idPathList = ex.exportAction(formatSelected, documCheckBox, appletControllerRevised, appletParams,
					url);
			if (!documCheckBox && idPathList != null) {
				notificador.notificarExportacioDocumentum(idPathList);
			}
			if (idPathList != null) {
				String message = "ok.export.document";
				if (StringUtils.equals(appletParams.get("esPlantDoc"), "P")) {
					message = "ok.export.template";
				}
				EDIMessageDialog.showDialog(
						null, AppletLocalization.getAppletMessages().getString(message),
						AppletLocalization.getAppletMessages().getString("information.title"),
						JOptionPane.OK_CANCEL_OPTION, EDIMessageDialog.MessageIcon.INFO);
			}
		} catch (AppletException e) {
			AppletLogger.error(e.getMessage(), e);
			mostraAppletException(e);
		} catch (Exception e) {
			AppletLogger.error(e.getMessage(), e);
			EDIMessageDialog.showDialog(
					null, AppletLocalization.getAppletMessages().getString("error.export"),
					AppletLocalization.getAppletMessages().getString("error.title"),
					JOptionPane.OK_CANCEL_OPTION, EDIMessageDialog.MessageIcon.ERROR);
		}
	}

	/**
	 * Enables every command for printing and always disables the EJCAT commands again, even after
	 * a failure.
	 */
	private void printAction() {
		try {
			appletControllerRevised.enableAllCommands();
			addGeneratedDocumentsIfEmpty();
			AppletPrint pr = new AppletPrint();
			pr.printAction(appletControllerRevised, appletParams);
		} catch (Exception e) {
			AppletLogger.error(e.getMessage(), e);
			EDIMessageDialog.showDialog(
					null, AppletLocalization.getAppletMessages().getString("error.print"),
					AppletLocalization.getAppletMessages().getString("error.title"),
					JOptionPane.OK_CANCEL_OPTION, EDIMessageDialog.MessageIcon.ERROR);
		} finally {

			appletControllerRevised.disableEJCATCommands();
		}
	}

	/**
	 * Same pattern as printAction, using the official paper printer.
	 */
	private void printActionOficial() {
		try {
			appletControllerRevised.enableAllCommands();
			addGeneratedDocumentsIfEmpty();
			ImprimirPaperOfici pr = new ImprimirPaperOfici();
			pr.printOficialAction(appletControllerRevised, appletParams, true);
		} catch (Exception e) {
			AppletLogger.error(e.getMessage(), e);
			EDIMessageDialog.showDialog(
					null, AppletLocalization.getAppletMessages().getString("error.print"),
					AppletLocalization.getAppletMessages().getString("error.title"),
					JOptionPane.OK_CANCEL_OPTION, EDIMessageDialog.MessageIcon.ERROR);
		} finally {

			appletControllerRevised.disableEJCATCommands();
		}
	}

	private void passwordCheckBoxAction() {
		passwordTextField.setVisible(passwordCheckBox.isSelected());
	}

	private void marquesPersonalsAction() {
		try {
			// A missing tree (no build yet) or any other failure ends in the same dialog and is
			// not logged.
			abrirArbolMarcasPersonales(appletEDIXml.getArbreMarques(), appletControllerRevised.isFusionadesMarquesPE());
		} catch (Exception e) {
			EDIMessageDialog.showDialog(
					null, AppletLocalization.getAppletMessages().getString("error.marquesPersonalsNoResoltes"),
					AppletLocalization.getAppletMessages().getString("error.title"),
					JOptionPane.OK_CANCEL_OPTION, EDIMessageDialog.MessageIcon.ERROR);
		}
	}

	/**
	 * The document must be downloaded before the template step, because the template step writes
	 * into the current component. The export combo then gets one extra format besides PDF: a "doc"
	 * document adds ODT, and an "odt" document adds DOC. The password option appears only for ODT.
	 * The consultation modes I, C and PV lose the context menus.
	 */
	private void obtenirDocumentPlantilles() throws Exception {
		descarregaDocument();
		descarregaPlantilla();

		appletControllerRevised.seleccionarIdioma(appletParams);

		String extension = appletParams.get("documentFormat");
		if (!extension.equalsIgnoreCase(EnumExtension.ODT.toString())) {
			exportComboBox.addItem(EnumExtension.ODT.toString());
		} else if (!extension.equalsIgnoreCase(EnumExtension.DOC.toString())) {
			exportComboBox.addItem(EnumExtension.DOC.toString());
		}

		if (extension.equalsIgnoreCase(EnumExtension.ODT.toString())) {
			passwordCheckBox.setVisible(true);
		}

		if (appletParams.get("consultaEdicio").matches("[I|C]|PV")) {
			appletControllerRevised.disableContextMenus();
		}
	}

	/**
	 * Shows progress step 2, opens the document and keeps its path as url. An existing document
	 * opened in edit mode is added to the lock list, by idDocument when present and otherwise by
	 * idPlantilla.
	 */
	private void descarregaDocument() throws Exception {
		AppletOpen op = new AppletOpen();
		barProgress.canviaText("jprogressbar.pas2");
		AppletOpen.RetornOpenAction retorn = op.openAction(appletControllerRevised, appletParams, appletMessages,
				barProgress, true);
		url = retorn.getPathDocument();


		documentURLTextField.setText(url);
		if ("N".equals(appletParams.get("esNou")) && "E".equals(appletParams.get("consultaEdicio"))) {
			if (isNotBlank( appletParams.get("idDocument"))) {
				appletControllerRevised.afegirDocumentPerBloquejar(appletParams.get("idDocument"));
			} else if(isNotBlank( appletParams.get("idPlantilla"))) {
				appletControllerRevised.afegirDocumentPerBloquejar(appletParams.get("idPlantilla"));
			}
		}

	}

	private void descarregaPlantilla() throws Exception {
		if ("IJU".equals(appletParams.get("modul"))
				&& appletParams.get("consultaEdicio").matches("[I|C]")) {
			PrinterHeaderFooter printerHeaderFooter = new PrinterHeaderFooter();
			DadesPlantillaDownload dadesPlantillaDownload = new DadesPlantillaDownload(appletParams.get("pathServidor"));
			String valor = dadesPlantillaDownload.downloadDadesPlantilla("IJU",
					appletParams.get("idPlantilla"), appletParams.get("accessTokenJWT"));
			// Data with fewer than three fields throws here, and the failure ends the load through
			// initJWS's catch.
			String idiomaPlantilla = valor.split("###")[2];
			printerHeaderFooter.insertHeaderFooter(appletControllerRevised.getXCurrentComponent(), valor.replace("###", ": "));

			if ("I".equals(appletParams.get("consultaEdicio"))) {

				long time = System.currentTimeMillis();
				barProgress.canviaText("jprogressbar.pas5");

				AppletInterpretacio ai = new AppletInterpretacio(appletParams.get("pathServidor"),
						appletParams.get("modul"), appletParams.get("docBase"), appletParams.get("idUnitat"),
						appletParams.get("usuari"), appletParams.get("accessTokenJWT"));

				ai.interpretacioMarquesBlocAction(idiomaPlantilla, appletControllerRevised.getXCurrentComponent());
				ai.interpretacioMarquesMB(idiomaPlantilla, appletControllerRevised.getXCurrentComponent());

				LoadEditorTime.setInterpretarTime(System.currentTimeMillis() - time);
			}
		} else if ("TRA".equals(appletParams.get("modul"))
				&& "PV".equals(appletParams.get("consultaEdicio"))) {
			PrinterHeaderFooter printerHeaderFooter = new PrinterHeaderFooter();
			DadesPlantillaDownload dadesPlantillaDownload = new DadesPlantillaDownload(appletParams.get("pathServidor"));
			String valor = dadesPlantillaDownload.downloadDadesPlantilla("TRA",
					appletParams.get("idPlantilla"), appletParams.get("accessTokenJWT"));
			printerHeaderFooter.insertHeaderFooter(appletControllerRevised.getXCurrentComponent(), valor.replace("###", ": "));

			barProgress.canviaText("jprogressbar.pasPV");

			long time = System.currentTimeMillis();

			AppletInterpretacio ai = new AppletInterpretacio(appletParams.get("pathServidor"),
					appletParams.get("modul"), appletParams.get("docBase"), appletParams.get("idUnitat"),
					appletParams.get("usuari"), appletParams.get("accessTokenJWT"));

			ai.previsualitzarMarquesBlocAction(appletParams.get("idiomaPlantDoc"), appletControllerRevised.getXCurrentComponent());
			ai.previsualitzacioMarquesMB(appletParams.get("idiomaPlantDoc"), appletControllerRevised.getXCurrentComponent());

			LoadEditorTime.setInterpretarTime(System.currentTimeMillis() - time);
		}
	}

	/**
	 * consultaEdicio is taken from the raw parameter, and a non-empty value overwrites
	 * appletParams; "F" becomes "E" and sets esPressons. Each validator receives the previous
	 * result and can only turn it false, so all of them run and the message lists every problem at
	 * once. On failure, one error message is queued for ControlPrincipalRunnable to show.
	 */
	private boolean isParametresCorrectes() {

		ResourceBundle resourceBundle = AppletLocalization.getAppletMessages();

		StringBuilder message = new StringBuilder(
				resourceBundle.getString("error.parametervalidation.header"));
		boolean bReturn = true;
		String modoEdicioAplicacio = StringUtils.trimToEmpty(this.getParameter("consultaEdicio"));

		if (modoEdicioAplicacio != null && !modoEdicioAplicacio.isEmpty()) {
			if ("F".equalsIgnoreCase(modoEdicioAplicacio)) {
				modoEdicioAplicacio = "E";
				esPressons = true;
			}
			appletParams.set("consultaEdicio", modoEdicioAplicacio);
		}

		bReturn = comprovacioParametres(message, resourceBundle);
		bReturn = validacioEsNou(message, resourceBundle, bReturn);
		bReturn = validacioTresParametresObligatoris(message, resourceBundle, bReturn);
		bReturn = validacioPlantilla(message, resourceBundle, bReturn);

		bReturn = validacioDadesInformatives(message, resourceBundle, bReturn);

		if (!bReturn) {
			message.append("\n");
			message.append(resourceBundle.getString("error.parametervalidation"));
			AppletMessage appletMessage = new AppletMessage(resourceBundle.getString("error.title"), message.toString(),
					JOptionPane.ERROR_MESSAGE);
			appletMessages.add(appletMessage);
		}
		return bReturn;
	}

	/**
	 * Runs first, so it starts from true. Checks the cookie decoding, the operation, perfil (E or
	 * M), accesFunc (F, D, T or C), consultaEdicio, usuari, modul and idiomaPlantDoc, then
	 * esPlantDoc, esNou, indOriginal and versionat through the helpers.
	 */
	private boolean comprovacioParametres(StringBuilder message, ResourceBundle resourceBundle) {
		boolean bReturn = true;

		if (isNotBlank( getParameter("cookie"))) {

			try {
				String cookie = decode(this.getParameter("cookie"));
				appletParams.set("cookie", cookie);

			} catch (Exception e) {
				message.append("\n");
				message.append(resourceBundle.getString("error.parametervalidation.cookie"));
				bReturn = false;
			}
		}

		if (isNotBlank( appletParams.get("operacioAppletEDI")) && !appletParams.checkOperacioAppletEDI()) {
			message.append("\n");
			message.append(resourceBundle.getString("error.parametervalidation.operacio") + ": " + appletParams.get("operacioAppletEDI"));
			bReturn = false;
		}


		if (isBlank( appletParams.get("perfil")) || !appletParams.get("perfil").matches("[E|M]")) {
			message.append("\n");
			message.append(resourceBundle.getString("error.parametervalidation.perfil"));
			bReturn = false;
		}
		if (isBlank( appletParams.get("accesFunc")) || !appletParams.get("accesFunc").matches("[F|D|T|C]")) {
			message.append("\n");
			message.append(resourceBundle.getString("error.parametervalidation.accesfuncional"));
			bReturn = false;
		}
		bReturn = comprovacioParamConsultaEdicio(message, resourceBundle, bReturn);
		if (isBlank( appletParams.get("usuari"))) {
			message.append("\n");
			message.append(resourceBundle.getString("error.parametervalidation.usuari"));
			bReturn = false;
		}
		if (isBlank( appletParams.get("modul"))) {
			message.append("\n");
			message.append(resourceBundle.getString("error.parametervalidation.modul"));
			bReturn = false;
		}
		if (isBlank( appletParams.get("idiomaPlantDoc"))) {
			message.append("\n");
			message.append(resourceBundle.getString("error.parametervalidation.idiomaplantdoc"));
			bReturn = false;
		}
		bReturn = comprovacioParamPlantillaDoc(message, resourceBundle, bReturn);
		bReturn = comprovacioParamPerfil(message, resourceBundle, bReturn);
		bReturn = comprovacioParamVersionat(message, resourceBundle, bReturn);
		return bReturn;
	}

	/**
	 * Accepted values are E, F, I, C and PV; profile M only allows consultation mode C.
	 */
	private boolean comprovacioParamConsultaEdicio(StringBuilder message, ResourceBundle resourceBundle,
			boolean bReturn) {
		if (isBlank( appletParams.get("consultaEdicio"))
				|| !appletParams.get("consultaEdicio").matches("[E|F|I|C]|PV")) {
			message.append("\n");
			message.append(resourceBundle.getString("error.parametervalidation.consultaedicio"));
			bReturn = false;
		} else {
			if (StringUtils.equals(appletParams.get("perfil"), "M")
					&& !StringUtils.equals(appletParams.get("consultaEdicio"), "C")) {
				message.append("\n");
				message.append(resourceBundle.getString("error.autogeneration.parametervalidation.consultaedicio"));
				bReturn = false;
			}
		}
		return bReturn;
	}

	/**
	 * esPlantDoc must be P or D; profile M only allows D.
	 */
	private boolean comprovacioParamPlantillaDoc(StringBuilder message, ResourceBundle resourceBundle, boolean bReturn) {
		if (isBlank( appletParams.get("esPlantDoc"))
				|| !appletParams.get("esPlantDoc").matches("[P|D]")) {
			message.append("\n");
			message.append(resourceBundle.getString("error.parametervalidation.esplantdoc"));
			bReturn = false;
		} else {
			if (StringUtils.equals(appletParams.get("perfil"), "M")
					&& !StringUtils.equals(appletParams.get("esPlantDoc"), "D")) {
				message.append("\n");
				message.append(resourceBundle.getString("error.autogeneration.parametervalidation.esplantdoc"));
				bReturn = false;
			}
		}
		return bReturn;
	}

	/**
	 * esNou must be S or N, and profile M requires S. For profile E, a non-empty indOriginal must
	 * be S or N. A blank indOriginal defaults to "S" for every profile.
	 */
	private boolean comprovacioParamPerfil(StringBuilder message, ResourceBundle resourceBundle, boolean bReturn) {
		if (isBlank( appletParams.get("esNou"))
				|| !appletParams.get("esNou").matches("[S|N]")) {
			message.append("\n");
			message.append(resourceBundle.getString("error.parametervalidation.esnou"));
			bReturn = false;
		} else {
			if (StringUtils.equals(appletParams.get("perfil"), "M")
					&& !StringUtils.equals(appletParams.get("esNou"), "S")) {
				message.append("\n");
				message.append(resourceBundle.getString("error.autogeneration.parametervalidation.esnou"));
				bReturn = false;
			}
		}
		if (StringUtils.equals(appletParams.get("perfil"), "E")
				&& isNotEmpty(appletParams.get("indOriginal"))
				&& !appletParams.get("indOriginal").matches("[S|N]")) {
			message.append("\n");
			message.append(resourceBundle.getString("error.parametervalidation.indoriginal"));
			bReturn = false;
		} else if (isBlank( appletParams.get("indOriginal"))) {
			appletParams.set("indOriginal", "S");
		}
		return bReturn;
	}

	/**
	 * Optional. N forbids numVersio; S forbids numVersio for a new document and requires it for an
	 * existing one.
	 */
	private boolean comprovacioParamVersionat(StringBuilder message, ResourceBundle resourceBundle, boolean bReturn) {
		if (isNotBlank( appletParams.get("versionat"))) {
			if (!appletParams.get("versionat").matches("[S|N]")) {
				message.append("\n");
				message.append(resourceBundle.getString("error.parametervalidation.versionat1"));
				bReturn = false;
			}
			if (StringUtils.equals(appletParams.get("versionat"), "N")
					&& isNotBlank( appletParams.get("numVersio"))) {
				message.append("\n");
				message.append(resourceBundle.getString("error.parametervalidation.versionat2"));
				bReturn = false;
			} else if (StringUtils.equals(appletParams.get("versionat"), "S")) {
				if (StringUtils.equals(appletParams.get("esNou"), "S")
						&& isNotBlank( appletParams.get("numVersio"))) {
					message.append("\n");
					message.append(resourceBundle.getString("error.open.versionat"));
					bReturn = false;
				} else if (StringUtils.equals(appletParams.get("esNou"), "N")
						&& isBlank( appletParams.get("numVersio"))) {
					message.append("\n");
					message.append(resourceBundle.getString("error.open.versionat"));
					bReturn = false;
				}
			}
		}
		return bReturn;
	}

	/**
	 * Any esNou other than S or N was already reported by comprovacioParamPerfil, so nothing is
	 * checked here for it.
	 */
	private boolean  validacioEsNou(StringBuilder message, ResourceBundle resourceBundle, boolean bReturn) {
		if (StringUtils.equals(appletParams.get("esNou"), "S")) {
			bReturn = validacioEsNouSi(message, resourceBundle, bReturn);
		} else if (StringUtils.equals(appletParams.get("esNou"), "N")) {
			bReturn = validacioEsNouNo(message, resourceBundle, bReturn);
		}
		return bReturn;
	}

	/**
	 * A new document cannot be opened in a consultation mode, needs nomFitxer, and must not carry
	 * the id of its own kind (idDocument for D, idPlantilla for P).
	 */
	private boolean validacioEsNouSi(StringBuilder message, ResourceBundle resourceBundle, boolean bReturn) {
		if (appletParams.get("consultaEdicio").matches("[I|C]|PV")) {
			message.append("\n");
			message.append(resourceBundle.getString("error.parametervalidation.newdocument.consulta"));
			bReturn = false;
		}
		if (isBlank( appletParams.get("nomFitxer"))) {
			message.append("\n");
			message.append(resourceBundle.getString("error.parametervalidation.newdocument.pathdocument"));
			bReturn = false;
		}
		if (StringUtils.equals(appletParams.get("esPlantDoc"), "D")
				&& isNotBlank( appletParams.get("idDocument"))) {

			message.append("\n");
			message.append(resourceBundle.getString("error.open.esNouErrno1"));
			bReturn = false;
		}
		if (StringUtils.equals(appletParams.get("esPlantDoc"), "P")
				&& isNotBlank( appletParams.get("idPlantilla"))) {
			message.append("\n");
			message.append(resourceBundle.getString("error.open.esNouErrno2"));
			bReturn = false;
		}
		return bReturn;
	}

	/**
	 * An existing document must not carry nomFitxer and needs the id of its own kind.
	 */
	private boolean validacioEsNouNo(StringBuilder message, ResourceBundle resourceBundle, boolean bReturn) {
		if (isNotBlank( appletParams.get("nomFitxer"))) {
			message.append("\n");
			message.append(resourceBundle.getString("error.open.esNouErrno3"));
			bReturn = false;
		}
		if (StringUtils.equals(appletParams.get("esPlantDoc"), "D")
				&& isBlank( appletParams.get("idDocument"))) {
			message.append("\n");
			message.append(resourceBundle.getString("error.open.esNouErrno5"));
			bReturn = false;
		}
		if (StringUtils.equals(appletParams.get("esPlantDoc"), "P")
				&& isBlank( appletParams.get("idPlantilla"))) {
			message.append("\n");
			message.append(resourceBundle.getString("error.open.esNouErrno6"));
			bReturn = false;
		}
		return bReturn;
	}

	/**
	 * The three codes are all-or-none: for example, only CODI_AMBIT_JURIS set with the other two
	 * blank is an error, and none set passes.
	 */
	private boolean validacioTresParametresObligatoris(StringBuilder message, ResourceBundle resourceBundle,
			boolean bReturn) {
		String codisParam = appletParams.get("codisParam");
		String valorsParam = appletParams.get("valorsParam");
		String[] paramsBJ = recuperaParametresBJ(codisParam, valorsParam);
		String codiAmbitJuris = paramsBJ[0];
		String codiTipusUnitatFun = paramsBJ[1];
		String codiEspecialitat = paramsBJ[2];
		if (isNotBlank(codiAmbitJuris)
				|| isNotBlank(codiTipusUnitatFun)
				|| isNotBlank(codiEspecialitat))
			if (isBlank( codiAmbitJuris)
					|| isBlank( codiTipusUnitatFun)
					|| isBlank( codiEspecialitat)) {
				message.append("\n");
				message.append(resourceBundle.getString("error.open.error.paramsBJ"));
				bReturn = false;
			}
		return bReturn;
	}

	/**
	 * A template (P) may not carry owner parameters. codisParam and valorsParam must have the same
	 * number of comma entries; StringUtils.split drops empty entries, so "a,,b" counts as 2.
	 */
	private boolean validacioPlantilla(StringBuilder message, ResourceBundle resourceBundle, boolean bReturn) {
		if (StringUtils.equals(appletParams.get("esPlantDoc"), "P")
				&& (isNotBlank( appletParams.get("tipusPropietari"))
						|| isNotBlank( appletParams.get("dadesPropietari")))) {
			message.append("\n");
			message.append(resourceBundle.getString("error.open.esNouErrno4"));
			bReturn = false;
		}
		int paramCounter = 0;
		if (isNotEmpty(appletParams.get("codisParam"))) {
			paramCounter = StringUtils.split(appletParams.get("codisParam"), ",").length;
		}
		if (paramCounter > 0) {
			int paramCounter2 = StringUtils.split(appletParams.get("valorsParam"), ",").length;
			if (paramCounter != paramCounter2) {
				message.append("\n");
				message.append(resourceBundle.getString("error.parametervalidation.codisparam"));
				bReturn = false;
			}
		}
		return bReturn;
	}

	/**
	 * Reads the raw launch parameters into the info dialog's data. The procedure block shows only
	 * when number, year and type are all present, with the section defaulting to "". The tramit
	 * block needs both number and description. Nothing here fails validation.
	 */
	private boolean validacioDadesInformatives(StringBuilder message, ResourceBundle resourceBundle, boolean bReturn) {
		AppletInfoDocumentParams infoParams = new AppletInfoDocumentParams();
		infoParams.setIdPlantilla(StringUtils.trimToEmpty(this.getParameter("infoIdPlantilla")));
		infoParams.setTitolDocument(StringUtils.trimToEmpty(this.getParameter("infoTitolDocument")));

		if ((isNotEmpty(this.getParameter("infoProcedimentNum")) || isNotEmpty(this.getParameter("infoProcedimentAny")) || isNotEmpty(this.getParameter("infoProcedimentTipus")))) {
			if (isNotEmpty(this.getParameter("infoProcedimentNum")) && isNotEmpty(this.getParameter("infoProcedimentAny")) && isNotEmpty(this.getParameter("infoProcedimentTipus"))) {
				infoParams.setShowProcediment(true);
				infoParams.setProcedimentNum(StringUtils.trim(this.getParameter("infoProcedimentNum")));
				infoParams.setProcedimentAny(StringUtils.trim(this.getParameter("infoProcedimentAny")));
				infoParams.setProcedimentTipus(StringUtils.trim(this.getParameter("infoProcedimentTipus")));
				String seccio = this.getParameter("infoProcedimentSeccio");
				if(isNotEmpty(seccio)){
					infoParams.setProcedimentSeccio(seccio);
				}else{
					infoParams.setProcedimentSeccio("");
				}
			}
		}
		if ((isNotEmpty(this.getParameter("infoTramitNum")) || isNotEmpty(this.getParameter("infoTramitDescripcio")))) {
			if (isNotEmpty(this.getParameter("infoTramitNum")) && isNotEmpty(this.getParameter("infoTramitDescripcio"))) {
				infoParams.setShowTramit(true);
				infoParams.setTramitNum(StringUtils.trim(this.getParameter("infoTramitNum")));
				infoParams.setTramitDescripcio(StringUtils.trim(this.getParameter("infoTramitDescripcio")));
			}
		}

		appletParams.setAppletInfoDocumentParams(infoParams);

		return bReturn;
	}

	/**
	 * codisParam and valorsParam are parallel comma lists, matched by index. The scan stops once
	 * three codes have been found, and any code left unfound stays null.
	 */
	private String[] recuperaParametresBJ(String codisParam, String valorsParam) {
		String[] resultat = new String[] {null, null, null};
		if (StringUtils.isNotBlank(codisParam) && StringUtils.isNotBlank(valorsParam)) {
			String[] codisParamArray = codisParam.split(",");
			String[] valorsParamArray = valorsParam.split(",");
			int trobats = 0;
			for (int i = 0; i < codisParamArray.length && trobats < 3; i++) {
				trobats = recuperaParametresBJTrobats(resultat, codisParamArray, valorsParamArray, i, trobats);
			}
		}
		return resultat;
	}

	/**
	 * A code found without a value at the same index still counts as found but leaves its slot
	 * null. The specialty keeps at most its first three characters before trimming: "12345" gives
	 * "123", and " 12" gives "12".
	 */
	private int recuperaParametresBJTrobats(String[] resultat, String[] codisParamArray, String[] valorsParamArray,
			int i, int trobats) {
		String codiActual = codisParamArray[i].trim();
		if (":CODI_AMBIT_JURIS".equals(codiActual)) {
			if (i < valorsParamArray.length && valorsParamArray[i] != null) {
				resultat[0] = valorsParamArray[i].trim();
			}
			trobats += 1;
		}
		if (":CODI_TIPUS_UNITAT_FUN".equals(codiActual)) {
			if (i < valorsParamArray.length && valorsParamArray[i] != null) {
				resultat[1] = valorsParamArray[i].trim();
			}
			trobats += 1;
		}
		if (":CODI_ESPECIALITAT".equals(codiActual)) {
			if (i < valorsParamArray.length && valorsParamArray[i] != null) {
				int longitud = valorsParamArray[i].length();
				if (longitud > 3) {
					longitud = 3;
				}
				resultat[2] = valorsParamArray[i].substring(0, longitud);
				resultat[2] = resultat[2].trim();
			}
			trobats += 1;
		}
		return trobats;
	}


	/**
	 * The tree is built once, from the first PF mark found across the groups. A toggle click count
	 * of 3 keeps double-clicks free to insert a value instead of expanding or collapsing a node.
	 * The window is also created once and only shown again afterwards.
	 */
	private void abrirArbolMarcasPersonales(MarquesDocumentResponseViewModel marcas, boolean fussionedPEMarks) throws Exception {


		if (marquesPersonalsTree == null) {
			TreeNodesDTO treeNodes = new TreeNodesDTO();

			boolean encontrado = false;
			List<GrupMarquesResponseViewModel> grupMarques = marcas.getGrupsMarques();
			arbolMarcasPersonales(treeNodes, encontrado, grupMarques);


			marquesPersonalsTree = new JTree(treeNodes.getRoot());
			marquesPersonalsTree.setToggleClickCount(3);

			class PFTreeMouseAdapter extends MouseAdapter {
				boolean fussionedPEMarks=false;

				public 	PFTreeMouseAdapter(boolean fussionedPEMarks) {
					this.fussionedPEMarks=fussionedPEMarks;
				}

				@Override
				public void mousePressed(MouseEvent e) {
					int selRow = marquesPersonalsTree.getRowForLocation(e.getX(), e.getY());
					if (selRow != -1) {
						if (e.getClickCount() == 2) {
							// read at each click: the reused tree outlives a later fusion
							arbolMarcasClick(appletControllerRevised.isFusionadesMarquesPE());
						}
					}
				}
			}

			PFTreeMouseAdapter mouseAdapter = new PFTreeMouseAdapter(fussionedPEMarks);
			marquesPersonalsTree.addMouseListener(mouseAdapter);

			marquesPersonalsTree.setMinimumSize(new Dimension(200, 300));
			marquesPersonalsTree.setMaximumSize(new Dimension(200, 600));
			marquesPersonalsTree.setScrollsOnExpand(true);
			marquesPersonalsTree.setBorder(BorderFactory.createCompoundBorder(
					BorderFactory
							.createTitledBorder(AppletLocalization.getAppletMessages().getString("applet.button.personalmarks")),
					BorderFactory.createEmptyBorder(5, 5, 5, 5)));
			marquesPersonalsTree.getSelectionModel().setSelectionMode(DefaultTreeSelectionModel.SINGLE_TREE_SELECTION);
		}
		if (marquesPersonals == null) {
			JScrollPane jsp = new JScrollPane(marquesPersonalsTree, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			marquesPersonals = new JFrame(AppletLocalization.getAppletMessages().getString("applet.button.personalmarks"));
			marquesPersonals.getContentPane().add(jsp);
			marquesPersonals.pack();
			marquesPersonals.setResizable(false);
		}
		marquesPersonals.setVisible(true);
	}

	/**
	 * encontrado is a local copy. After the first PF mark, the remaining marks and groups are
	 * skipped. That mark's resolutions are fetched through a fresh XML helper and become the tree
	 * under a localized root.
	 */
	private void arbolMarcasPersonales(TreeNodesDTO treeNodes, boolean encontrado,
			List<GrupMarquesResponseViewModel> grupMarques) throws Exception {
		for (GrupMarquesResponseViewModel grupMarca : grupMarques) {
			if (!encontrado) {
				for (MarcaResponseVieModel marca : grupMarca.getLlistaMarques()) {
					if (!encontrado && "PF".equals(marca.getTipusMarca())) {
						encontrado = true;
						treeNodes.setRoot(new DefaultMutableTreeNode(AppletLocalization.getAppletMessages().getString("applet.button.personalmarks")));
						AppletEDIXml node = new AppletEDIXml();
						MarcaResponseVieModel m = node.recollirResolucionsMarca(appletControllerRevised, appletParams, marca.getIdMarca());
						arbolMarcasPersonalesListaValors(treeNodes, m);
					}

				}
			}

		}
	}

	/**
	 * Every first-level value becomes a node, blank or not; second-level values are added only
	 * when non-blank, and each one then receives its sub-values.
	 */
	private void arbolMarcasPersonalesListaValors(TreeNodesDTO treeNodes,
            MarcaResponseVieModel m) {
		for (ValorResolucioResponseViewModel lv : m.getResolucio().getLlistaValors()) {
			DefaultMutableTreeNode nodoValor1 = new DefaultMutableTreeNode(lv.getValor1());
			treeNodes.setNodoValor1(nodoValor1);
			treeNodes.getRoot().add(nodoValor1);
			for (Valor2ResolucioResponseViewModel v2 : lv.getLlistaValors2()) {
				if (isNotBlank( v2.getValor2())) {
					DefaultMutableTreeNode nodoValor2 = new DefaultMutableTreeNode(v2.getValor2());
					treeNodes.setNodoValor2(nodoValor2);
					nodoValor1.add(nodoValor2);
					arbolMarcasPersonalesSublistaValors(treeNodes, v2);
				}
			}
		}
	}

	/**
	 * Non-blank subValor1 entries go under the current second-level node, and each non-blank
	 * subValors2 string is attached to the latest subValor1 node held in treeNodes.
	 */
	private void arbolMarcasPersonalesSublistaValors(TreeNodesDTO treeNodes,
            Valor2ResolucioResponseViewModel v2) {
		if (v2.getSubllistaValors() != null) {
			for (SubValorResponseViewModel sv : v2.getSubllistaValors()) {
				if (isNotBlank( sv.getSubValor1())) {
					DefaultMutableTreeNode nodoSubValor1 = new DefaultMutableTreeNode(sv.getSubValor1());
					treeNodes.setNodoSubValor1(nodoSubValor1);
					treeNodes.getNodoValor2().add(nodoSubValor1);
				}
				if (sv.getSubValors2() != null) {
					for (String s : sv.getSubValors2()) {
						if (isNotBlank( s)) {
							DefaultMutableTreeNode nodoSubValor2 = new DefaultMutableTreeNode(s);
							treeNodes.getNodoSubValor1().add(nodoSubValor2);
						}
					}
				}
			}
		}
	}

	/**
	 * With fused personal marks, clicking only shows a notice. Otherwise the selected node's text
	 * is inserted as a PF mark, and any failure is only logged.
	 */
	private void arbolMarcasClick(boolean fussionedPEMarks) {


		if (fussionedPEMarks) {
			EDIMessageDialog.showDialog(null, AppletLocalization.getAppletMessages().getString("information.addmarks.fussionedPE"),
					AppletLocalization.getAppletMessages().getString("information.title"),
					JOptionPane.OK_CANCEL_OPTION, EDIMessageDialog.MessageIcon.INFO);
		} else {
			try {
				marquesPersonalsTree.revalidate();

				DefaultMutableTreeNode node = (DefaultMutableTreeNode) marquesPersonalsTree
						.getLastSelectedPathComponent();
				Object nodeInfo = node.getUserObject();
				new AppletMarcaTag().marcaAction(appletControllerRevised, "PF", nodeInfo.toString(), node.toString(),
						"", "", appletParams.get("helperMarques"));
			} catch (Exception ef) {
				AppletLogger.error(ef.getMessage(), ef);
			}
		}

	}

	/**
	 * Creates every control even when it is not added to the panel, so later setEnabled calls
	 * never meet a null. The panel uses a 12 by 2 grid. Fusion and personal marks appear only for
	 * documents (D), and official print only for TRA and IML. Export appears for D and T, and
	 * stays hidden for T until the filesystem box is ticked. The filesystem box appears for F and
	 * T. Everything starts disabled until updateUserInterfaceJWS enables it.
	 */
	private JPanel pintarBotonesPanel(String accesFunc, String esPlantDoc, String modul) {
		saveAsButton = EDIButton.createStandardButton(AppletLocalization.getAppletMessages().getString("applet.button.save"));
		exportAsButton = EDIButton.createStandardButton(AppletLocalization.getAppletMessages().getString("applet.button.export"));
		exportComboBox = new JComboBox<String>();
		exportComboBox.addItem("PDF");
		printButton = EDIButton.createStandardButton(AppletLocalization.getAppletMessages().getString("applet.button.print"));
		printButtonOFicial = EDIButton.createStandardButton(AppletLocalization.getAppletMessages().getString("applet.button.printOficial"));

		passwordCheckBox = new JCheckBox(AppletLocalization.getAppletMessages().getString("applet.button.password"));
		passwordCheckBox.setVisible(false);
		passwordTextField = new JPasswordField();
		passwordTextField.setVisible(false);
		sistFitxersCheckbox = new JCheckBox(AppletLocalization.getAppletMessages().getString("applet.button.filesystem"));
		marquesPersonalsButton = EDIButton.createStandardButton(AppletLocalization.getAppletMessages().getString("applet.button.personalmarks"));
		fusionButton = EDIButton.createStandardButton(AppletLocalization.getAppletMessages().getString("applet.button.fussion"));
		obrirMarquesButton = EDIButton.createStandardButton(AppletLocalization.getAppletMessages().getString("applet.button.obrirMarques"));
		cercaMarquesButton = EDIButton.createStandardButton(AppletLocalization.getAppletMessages().getString("applet.button.cercaMarques"));
		informacioButton = EDIButton.createStandardButton(AppletLocalization.getAppletMessages().getString("applet.button.infoDocument"));
		canviColorMarques = EDIButton.createStandardButton(AppletLocalization.getAppletMessages().getString("applet.button.canviColorMarques"));


		marquesPersonalsButton.addActionListener(this);
		fusionButton.addActionListener(this);
		obrirMarquesButton.addActionListener(this);
		cercaMarquesButton.addActionListener(this);
		saveAsButton.addActionListener(this);
		exportAsButton.addActionListener(this);
		printButton.addActionListener(this);
		printButtonOFicial.addActionListener(this);
		passwordCheckBox.addActionListener(this);
		sistFitxersCheckbox.addActionListener(this);
		informacioButton.addActionListener(this);
		canviColorMarques.addActionListener(this);

		JPanel botonesPanel = new JPanel(new GridLayout(12, 2, 5, 5));
		botonesPanel.setBackground(Color.WHITE);
		botonesPanel.add(obrirMarquesButton);
		botonesPanel.add(cercaMarquesButton);
		botonesPanel.add(informacioButton);
		botonesPanel.add(saveAsButton);
		if (StringUtils.equals(esPlantDoc, "D")) {
			botonesPanel.add(fusionButton);
		}
		botonesPanel.add(printButton);
		if (StringUtils.equals(modul, "TRA") || StringUtils.equals(modul, "IML")) {
			botonesPanel.add(printButtonOFicial);
		}
		if (StringUtils.equals(esPlantDoc, "D")) {
			botonesPanel.add(marquesPersonalsButton);
		}
		if (StringUtils.equals(modul, "IML")) {
			botonesPanel.add(canviColorMarques);
		}

		if (StringUtils.equals(accesFunc, "D")
				|| StringUtils.equals(accesFunc, "T")) {
			botonesPanel.add(exportAsButton);
			botonesPanel.add(exportComboBox);
			if (StringUtils.equals(accesFunc, "T")) {
				exportAsButton.setVisible(false);
				exportComboBox.setVisible(false);
			}
		}
		if (StringUtils.equals(accesFunc, "F")
				|| StringUtils.equals(accesFunc, "T")) {
			botonesPanel.add(sistFitxersCheckbox);
		}
		JPanel passwordPanel = new JPanel(new GridLayout(1, 2, 5, 5));
		passwordPanel.setBackground(Color.WHITE);
		passwordPanel.add(passwordCheckBox);
		passwordPanel.add(passwordTextField);
		botonesPanel.add(passwordPanel);
		obrirMarquesButton.setEnabled(false);
		cercaMarquesButton.setEnabled(false);
		saveAsButton.setEnabled(false);
		exportAsButton.setEnabled(false);
		exportComboBox.setEnabled(false);
		fusionButton.setEnabled(false);
		printButton.setEnabled(false);
		printButtonOFicial.setEnabled(false);
		passwordCheckBox.setEnabled(false);
		passwordTextField.setEnabled(false);
		sistFitxersCheckbox.setEnabled(false);
		marquesPersonalsButton.setEnabled(false);
		marquesPersonalsButton.setVisible(false);
		canviColorMarques.setEnabled(false);
		return botonesPanel;
	}

	/**
	 * The bottom strip shows the read-only document path, with the version label on the right.
	 */
	private JPanel pintarBottomPanel() {

		documentURLTextField.setEditable(false);
		documentURLTextField.setPreferredSize(new Dimension(180, 30));

		JPanel bottomPanel = new JPanel();
		bottomPanel.setLayout(new BorderLayout());

		bottomPanel.add(documentURLTextField, BorderLayout.CENTER);
		bottomPanel.setMaximumSize(new Dimension(20, 20));
		bottomPanel.setMinimumSize(new Dimension(20, 20));
		bottomPanel.setPreferredSize(new Dimension(20, 20));
		bottomPanel.add(new JLabel(getVersion()), BorderLayout.EAST);
		bottomPanel.setBackground(Color.WHITE);
		return bottomPanel;
	}

	/**
	 * menuDreta must already exist, because the split pane takes it as its right side. The divider
	 * starts at 1.0, so the document fills the width, and updateUserInterfaceJWS moves it later.
	 * The custom UI is kept in uiEdi for windowStateChanged.
	 */
	private JSplitPane pintarAreaTreball(Component component) {

		JSplitPane areaTreball = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, component, menuDreta);

		uiEdi = new UIEDI();
		areaTreball.setDoubleBuffered(true);
		areaTreball.setUI(uiEdi);
		areaTreball.setOneTouchExpandable(true);
		areaTreball.setDividerSize(24);
		areaTreball.setDividerLocation(1.0);
		areaTreball.setBorder(new EmptyBorder(0, 0, 0, 0));
		areaTreball.setBackground(Color.WHITE);

		return areaTreball;
	}

	/**
	 * Maps each message's JOptionPane type to a dialog icon, with any other type shown as INFO. A
	 * failure while showing any message falls back to one generic error dialog.
	 */
	private void showAppletMessages(Collection<AppletMessage> appletMessages) {
		try {
			if (appletMessages != null && appletMessages.size() > 0) {
				for (AppletMessage message : appletMessages) {
					EDIMessageDialog.MessageIcon messageType;
					switch (message.getMessageType()) {
					case JOptionPane.ERROR_MESSAGE:
						messageType = EDIMessageDialog.MessageIcon.ERROR;
						break;
					case JOptionPane.WARNING_MESSAGE:
						messageType = EDIMessageDialog.MessageIcon.WARNING;
						break;
					case JOptionPane.QUESTION_MESSAGE:
						messageType = EDIMessageDialog.MessageIcon.CONFIRMATION;
						break;
					default:
						messageType = EDIMessageDialog.MessageIcon.INFO;
						break;
					}
					EDIMessageDialog.showDialog(
							null, message.getMessage(), message.getTitle(),
							JOptionPane.OK_CANCEL_OPTION, messageType);
				}
			}
		} catch (Exception e) {
			EDIMessageDialog.showDialog(
					null, AppletLocalization.getAppletMessages().getString("error.applet"),
					AppletLocalization.getAppletMessages().getString("error.title"),
					JOptionPane.OK_CANCEL_OPTION, EDIMessageDialog.MessageIcon.ERROR);
		}
	}

	/**
	 * Loads the document and template, enables the GUI for the mode, sets the MA mark counter,
	 * shows and clears the queued messages, closes the progress bar and reports the load. It then
	 * submits the load-time report, starts the keep-alive threads when their parameters are set,
	 * queues a save for crearAmbDesat, and starts the mark-value interceptor. Both catch blocks
	 * end the process, so the title is set only after a successful load.
	 */
	private void initJWS() {
		try {
			obtenirDocumentPlantilles();


			updateUserInterfaceJWS(appletParams.get("consultaEdicio"), appletParams.get("accesFunc"),
					appletParams.get("modul"), appletParams.get("deshabilitarDesar"));
			int comptadorMA = appletFusion.getComptadorMA(appletControllerRevised);
			appletControllerRevised.setComptadorMarquesMA(comptadorMA);

			showAppletMessages(appletMessages);
			appletMessages = new LinkedList<AppletMessage>();
			// For IJU, the template mark list is refreshed before the load is reported.
			if (EnumModuls.IJU.toString().equals(appletParams.get("modul"))) {
				appletControllerRevised.updateLlistaMarquesPlantilla();
			}
			tancarBarProgress();
			callAppletLoaded();


			appletControllerRevised.getExecutorService().submit(new Runnable() {
				@Override
				public void run() {
					try {
						new UserExperience().tempsLoadEditor(appletParams, initTime, true);
					} catch (Exception e) {
						AppletLogger.error(e.getMessage(), e);
					}
				}
			});

			// The session keep-alive thread starts only when ediKeepAlive is non-empty; the token
			// thread needs both the access and refresh tokens.
			if (!appletParams.get("ediKeepAlive").isEmpty()) {
				KeepSessionAliveRunnable runnableKeepSessionAlive = new KeepSessionAliveRunnable();
				threadKeepSessionAlive = new Thread(runnableKeepSessionAlive);
				threadKeepSessionAlive.setDaemon(true);
				threadKeepSessionAlive.start();
			} else {
				AppletLogger.warn("**> No se ejecuta daemon ediKeepAlive");
			}


			if (!appletParams.get("accessTokenJWT").isEmpty() && !appletParams.get("refreshTokenJWT").isEmpty()) {
				KeepJWTTokenRunnable runnableKeepJWTToken = new KeepJWTTokenRunnable();
				threadkeepJWTToken = new Thread(runnableKeepJWTToken);
				threadkeepJWTToken.setDaemon(true);
				threadkeepJWTToken.start();
			} else {
				AppletLogger.warn("**> No se ejecuta daemon KeepJWTToken");
			}




					// The save runs as an executor task, so initJWS does not wait for it.
					if (!appletParams.get("crearAmbDesat").isEmpty()) {
						appletControllerRevised.getExecutorService().submit(new Runnable() {
							@Override
							public void run() {
								saveAsAction();
							}
						});
					}

					VeureValorMarquesCommandInterceptor interceptor = new VeureValorMarquesCommandInterceptor(this, appletControllerRevised.getXController().getFrame());
					interceptor.startListening();

		} catch (AppletException e) {
			AppletLogger.error(e.getMessage(), e);
			currentException = e;
			appletControllerRevised.getExecutorService().submit(new Runnable() {
				@Override
				public void run() {
					new UserExperience().traceConnectionProblem(appletParams, true, currentException);
				}
			});
			if (barProgress != null) {
				barProgress.tanca();
			}
			mostraAppletException(e);
			// desconnexio exits the process, so nothing after this catch runs.
			callAppletFailed();
			desconnexio();
		} catch (Exception e) {
			AppletLogger.error(e.getMessage(), e);

			currentException = e;
			appletControllerRevised.getExecutorService().submit(new Runnable() {
				@Override
				public void run() {
					new UserExperience().traceConnectionProblem(appletParams, true, currentException);
				}
			});

			if (barProgress != null) {
				barProgress.tanca();
			}
			EDIMessageDialog.showDialog(
					null, AppletLocalization.getAppletMessages().getString("error.open.init"),
					AppletLocalization.getAppletMessages().getString("error.title"),
					JOptionPane.OK_CANCEL_OPTION, EDIMessageDialog.MessageIcon.ERROR);
			callAppletFailed();
			// This path exits without desconnexio, so the controller is not disconnected and no
			// documents are unlocked.
			System.exit(0);
		}

		this.setTitle(retrieveTitle());
	}

	/**
	 * The title is titolDocument, else nomFitxer, else the generated document's file name.
	 */
	private String retrieveTitle() {
		String frameTitle = null;
		if (!appletParams.get("titolDocument").isEmpty()) {
			frameTitle = appletParams.get("titolDocument");
		} else {
			if (!appletParams.get("nomFitxer").isEmpty()) {
				frameTitle = appletParams.get("nomFitxer");
			}
		}
		return getFrameTitle(frameTitle);
	}

	private String getFrameTitle(String frameTitle) {
		if (frameTitle == null) {
			frameTitle = appletControllerRevised.getGeneratedDocument().getNomFitxer();
		}
		return frameTitle;
	}

	private void tancarBarProgress() {
		if (barProgress != null) {
			barProgress.tanca();
		}
	}

	private void updateUserInterfaceJWS(String consultaEdicio, String accesFunc, String modul,
			String deshabilitarDesar) {
		if ("E".equals(consultaEdicio)) {
			updateUserInterfaceJWSEdicio(accesFunc, deshabilitarDesar);
		} else {
			saveAsButton.setEnabled(false);
			fusionButton.setEnabled(false);
			passwordCheckBox.setEnabled(false);
			passwordTextField.setEnabled(false);
			sistFitxersCheckbox.setEnabled(false);
			sistFitxersCheckbox.setEnabled(false);
			if (consultaEdicio.equals("I")) {
				sistFitxersCheckbox.setEnabled(true);
			}
			marquesPersonalsButton.setEnabled(false);
			exportAsButton.setEnabled(false);
			exportComboBox.setEnabled(false);
		}
		printButton.setEnabled(true);
		if (StringUtils.equals(modul, "TRA") || StringUtils.equals(modul, "IML")) {
			printButtonOFicial.setEnabled(true);
		}

		if (StringUtils.equals(modul, "IML")) {
			canviColorMarques.setEnabled(true);
		}

		appletControllerRevised.setOOOBeanPreferredSize(getWidth(), getHeight());

		menuDreta.add(appletMarcas);
		menuDreta.add(Box.createRigidArea(new Dimension(0, 5)));

		menuDreta.setBorder(new EmptyBorder(10, 10, 10, 10));
		menuDreta.setBackground(Color.WHITE);
		menuDreta.add(botonesPanel);

		finalitzaButton = new EDIButton(AppletLocalization.getAppletMessages().getString("applet.button.tanca"));

		String boto1 = "";
		String boto2 = "";
		boolean setBoto1Visible = false;
		boolean setBoto2Visible = false;

		// An extra button is labelled with the text before '@' and stays hidden when its parameter
		// is empty.
		if (!appletParams.get("boto1").isEmpty()) {
			boto1 = appletParams.get("boto1").split("@")[0];
			setBoto1Visible = true;
		}

		if (!appletParams.get("boto2").isEmpty()) {
			boto2 = appletParams.get("boto2").split("@")[0];
			setBoto2Visible = true;
		}

		botonExtra1 = EDIButton.createStandardButton(boto1);
		botonExtra2 = EDIButton.createStandardButton(boto2);

		botonExtra1.setVisible(setBoto1Visible);
		botonExtra2.setVisible(setBoto2Visible);

		JPanel panelFinalitza = new JPanel(new GridLayout(3, 1, 5, 5));
		panelFinalitza.add(botonExtra1);
		panelFinalitza.add(botonExtra2);
		panelFinalitza.add(finalitzaButton);
		botonExtra1.addActionListener(this);
		botonExtra2.addActionListener(this);

		finalitzaButton.addActionListener(this);

		documentsPersonalsList = new JList<String>(documentsPersonalsModel);
		documentsPersonalsList.setVisibleRowCount(10);
		documentsPersonalsList.setRequestFocusEnabled(true);
		documentsPersonalsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		DocumentsListListener documentsListener = new DocumentsListListener();
		documentsPersonalsList.addListSelectionListener(documentsListener);

 		scrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setViewportView(documentsPersonalsList);
        JPanel docsPersonalsListTitlePanel = new JPanel();
        docsPersonalsListTitlePanel.add(docsPersonalsListTitle);
        docsPersonalsListTitle.setVisible(false);
        docsPersonalsListTitlePanel.setBackground(Color.WHITE);
        scrollPane.setVisible(false);
        menuDreta.add(docsPersonalsListTitlePanel);
		menuDreta.add(scrollPane);

		JPanel endPanel = new JPanel(new BorderLayout());
		endPanel.setBackground(Color.WHITE);
		endPanel.add(panelFinalitza, BorderLayout.SOUTH);
		// Index -1 appends, so the end panel stays last.
		menuDreta.add(endPanel,-1);

		// With the menu now populated, the divider leaves MARGE_POS_DIVIDER pixels for it.
		areaTreball.setDividerLocation(this.getWidth() - MARGE_POS_DIVIDER);

		// The mark buttons open when mark resolution is enabled or in F mode; IJU also opens the
		// panel straight away, building the tree without asking.
		if (AppletEDIXml.isEnabledResoldreMarques(appletParams) || esPressons) {
			obrirMarquesButton.setEnabled(true);
			cercaMarquesButton.setEnabled(true);
			if ("IJU".equals(appletParams.get("modul"))) {
				obrirMarquesAction();
			}
		}

	}

	/**
	 * T enables the filesystem checkbox and the combo, F only the checkbox, and D the export
	 * button and combo. Save stays disabled in F mode or when deshabilitarDesar is "S". Fusion and
	 * password are always enabled here, and a context menu for viewing mark values is added.
	 */
	private void updateUserInterfaceJWSEdicio(String accesFunc, String deshabilitarDesar) {
		if (accesFunc.equals("T")) {
			sistFitxersCheckbox.setEnabled(true);
			exportComboBox.setEnabled(true);
		} else if (accesFunc.equals("F")) {
			sistFitxersCheckbox.setEnabled(true);
		} else if (accesFunc.equals("D")) {
			exportAsButton.setEnabled(true);
			exportComboBox.setEnabled(true);
		}
		if ((!esPressons) && (!"S".equals(deshabilitarDesar))) {
			saveAsButton.setEnabled(true);
		}
		passwordCheckBox.setEnabled(true);
		passwordTextField.setEnabled(true);
		fusionButton.setEnabled(true);

		appletControllerRevised.addVeureValorMarquesContextMenu();
	}

	public String getAppletInfo() {
		return AppletLocalization.getAppletMessages().getString("applet.info");
	}


	/**
	 * Returns the current template mark ids joined by '|' and not encoded, so [3, 7] gives "3|7".
	 * It returns "" outside IJU or before the controller exists.
	 */
	public String getLlistaMarquesPlantilla() {
		StringBuilder sb = new StringBuilder();
		if ("IJU".equals(appletParams.get("modul")) && appletControllerRevised != null) {
			Iterator<Long> it = appletControllerRevised.getCurrentLlistaMarquesPlantilla().iterator();

			while (it.hasNext()) {
				sb.append(it.next());
				if (it.hasNext()) {
					sb.append("|");
				}
			}
		}
		return sb.toString();
	}


	/**
	 * A failure while checking counts as "no changes", so closing does not prompt.
	 */
	public boolean hasDocumentsModificats() {
		if (appletControllerRevised != null) {
			try {
				return appletControllerRevised.verificarCanvisComponents();
			} catch (Exception e) {
				return false;
			}
		} else {
			return false;
		}
	}

	public void infoCanvisActualitzats() {
		EDIMessageDialog.showDialog(
				null, AppletLocalization.getAppletMessages().getString("ok.save"),
				AppletLocalization.getAppletMessages().getString("information.title"),
				JOptionPane.OK_CANCEL_OPTION, EDIMessageDialog.MessageIcon.INFO);
	}

	public void infoError(String message) {
		EDIMessageDialog.showDialog(
				null, message,
				AppletLocalization.getAppletMessages().getString("information.title"),
				JOptionPane.OK_CANCEL_OPTION, EDIMessageDialog.MessageIcon.ERROR);
	}

	public void infoMessage(String message) {
		EDIMessageDialog.showDialog(
				null, message,
				AppletLocalization.getAppletMessages().getString("information.title"),
				JOptionPane.OK_CANCEL_OPTION, EDIMessageDialog.MessageIcon.INFO);
	}


	/**
	 * Calls the lock-all method and then sleeps, for as long as the process runs. Only sleep
	 * throws InterruptedException, so an interrupt that arrives during the lock call is seen at
	 * the next sleep, which ends the loop at once.
	 */
	class ControlBloqueigRunnable implements Runnable {
		@Override
		public void run() {
			boolean keepItRunning = true;
			while (keepItRunning) {
				try {
					if (appletControllerRevised != null) {
						appletControllerRevised.bloquejarTotsDocuments(appletParams);
					}
					Thread.sleep(tempsControlBloqueig);
				} catch (InterruptedException e) {
					if (appletControllerRevised != null) {
						AppletLogger.warn("Got interrupted");
					}
					keepItRunning = false;
				}
			}
			AppletLogger.warn("Thread finished");
		}
	}

	/**
	 * Loads the parameters, validates them, builds the GUI and loads the document, then tells the
	 * controller whether it is in edit mode. Invalid parameters show the queued messages and
	 * disconnect. An AppletException shows its own message. Any other exception, a bad timer
	 * value, or a missing native library (UnsatisfiedLinkError) shows the generic load error.
	 * Every failure reports the problem, closes the progress bar and disconnects.
	 */
	class ControlPrincipalRunnable implements Runnable {
		@Override
		public void run() {

			configuraRecursosApplet();

			try {
				tempsControlBloqueig = Long.valueOf(AppletConfig.getProperty("edi.applet.blocktimer.seconds")) * 1000;
				appletMessages = new LinkedList<AppletMessage>();
				initialValues = new HashMap<String, Object>();
				loadAppletParams();

				if (isParametresCorrectes()) {
					showAppletMessages(appletMessages);

					inicializarComponentesGUI();
					initJWS();


					appletControllerRevised.setIsEdicion("E".equals( appletParams.get("consultaEdicio")));

				} else {
					showAppletMessages(appletMessages);
					callAppletFailed();
					desconnexio();
				}
			} catch (AppletException e) {
				currentException = e;
				appletControllerRevised.getExecutorService().submit(new Runnable() {
					@Override
					public void run() {
						new UserExperience().traceConnectionProblem(appletParams, true, currentException);
					}
				});

				if (barProgress != null) {
					barProgress.tanca();
				}
				mostraAppletException(e);
				callAppletFailed();
				desconnexio();
			} catch (UnsatisfiedLinkError | Exception e) {
				AppletLogger.error(e);

				currentException = e;
				appletControllerRevised.getExecutorService().submit(new Runnable() {
					@Override
					public void run() {
						new UserExperience().traceConnectionProblem(appletParams, true, currentException);
					}
				});
				if (barProgress != null) {
					barProgress.tanca();
				}
				EDIMessageDialog.showDialog(
						null, AppletLocalization.getAppletMessages().getString("error.open.init"),
						AppletLocalization.getAppletMessages().getString("error.title"),
						JOptionPane.OK_CANCEL_OPTION, EDIMessageDialog.MessageIcon.ERROR);
				callAppletFailed();
				desconnexio();
			}
		}

		private void configuraRecursosApplet() {
			url = ("file:///" + System.getProperty("java.io.tmpdir")).replaceAll("[\\\\]", "/");
			appletFusion = new AppletFusion();
		}

		/**
		 * The progress bar has three steps, plus one when marks will be interpreted or previewed.
		 * The marks panel starts as a hidden placeholder. menuDreta is created before
		 * pintarAreaTreball, which places it in the split pane. The office bean is created from
		 * the UNO path before being placed on the left.
		 */
		private void inicializarComponentesGUI() throws Exception {
			int totalPasos = 3;
			if (AppletEDIXml.isEnabledInterpretacioMarques(appletParams)
					|| AppletEDIXml.isEnabledPrevisualitzacioMarques(appletParams)) {
				totalPasos++;
			}
			barProgress = new AppletBarProgressWorker(totalPasos);

			barProgress.canviaText("jprogressbar.pas1.libreoffice");
			setOrdenacioInicial();

			appletMarcas = new AppletMarcas();

			appletMarcas.setVisible(false);

			botonesPanel = pintarBotonesPanel(appletParams.get("accesFunc"), appletParams.get("esPlantDoc"),
					appletParams.get("modul"));
			menuDreta = new JPanel();

			menuDreta.setLayout(new BoxLayout(menuDreta, BoxLayout.Y_AXIS));

			appletControllerRevised.createOOOBean(getUnoPath());
			areaTreball = pintarAreaTreball(appletControllerRevised.getOooBean());
			JPanel barraInferior = pintarBottomPanel();

			JPanel contentPanel = new JPanel(new BorderLayout());
			contentPanel.setDoubleBuffered(true);
			Border padding = BorderFactory.createEmptyBorder(10, 10, 10, 10);
			contentPanel.setBorder(padding);
			contentPanel.add(areaTreball, BorderLayout.CENTER);
			contentPanel.add(barraInferior, BorderLayout.PAGE_END);

			getContentPane().add(contentPanel);




			getContentPane().validate();
		}

		private void setOrdenacioInicial() {
			if ("IJU".equals(appletParams.get("modul"))) {
				ordenacioMarques = "C";
			} else {
				ordenacioMarques = "N";
			}

		}
	}


	/**
	 * Renews the session every ten minutes (600000 ms), with the first renewal after the first
	 * wait; an interrupt ends the loop.
	 */
	class KeepSessionAliveRunnable implements Runnable {
		@Override
		public void run() {
			boolean keepItRunning = true;
			while (keepItRunning) {
				try {
					Thread.sleep(10 * 60 * 1000);
					keepSessionAlive(appletParams);
					AppletLogger.warn("**> KeepSessionAlive Executed");
				} catch (InterruptedException e) {
					if (appletControllerRevised != null) {
						AppletLogger.warn("KeepSessionAlive Got interrupted");
					}
					keepItRunning = false;
				}
			}
			AppletLogger.warn("Thread KeepSessionAlive finished");
		}
	}

	@Override
	public void windowOpened(WindowEvent e) {
	}
	@Override
	public void windowClosing(WindowEvent e) {
		finalitzar();
	}
	/**
	 * With unsaved changes, closing needs a Yes; any other answer leaves the editor open. On
	 * close, the document is saved synchronously when desarAlTancar is set, the launched processes
	 * are destroyed, the close is reported, and desconnexio exits.
	 */
	private void finalitzar() {
		boolean tancar = false;
		if (hasDocumentsModificats()) {
			int PromptResult = EDIMessageDialog.showDialog(
					this, AppletLocalization.getAppletMessages().getString("applet.tancar.warning"),
					AppletLocalization.getAppletMessages().getString("applet.info"),
					JOptionPane.YES_NO_OPTION, EDIMessageDialog.MessageIcon.CONFIRMATION);
			if (PromptResult == JOptionPane.YES_OPTION) {
				tancar = true;
			}
		} else {
			tancar = true;
		}
		if (tancar) {
			if (!appletParams.get("desarAlTancar").isEmpty()) {
				saveAsAction();
			}
	    if (processList != null && !processList.isEmpty()) {
	      for (Process process : processList) {
	        process.destroy();
	      }
	    }
			callAppletClosed();
			desconnexio();
		}
	}
	@Override
	public void windowClosed(WindowEvent e) {
	}
	@Override
	public void windowIconified(WindowEvent e) {
	}
	@Override
	public void windowDeiconified(WindowEvent e) {
	}
	@Override
	public void windowActivated(WindowEvent e) {
	}
	@Override
	public void windowDeactivated(WindowEvent e) {
	}
	@Override
	public void windowStateChanged(WindowEvent e) {
		// Going back to normal, or to the combined iconified-and-maximised state, stores the
		// current divider position as the maximum; maximising repositions the divider.
		if (uiEdi != null && (e.getNewState() == Frame.NORMAL || e.getNewState() == (ICONIFIED | MAXIMIZED_BOTH))) {
			uiEdi.setMaxDividerLocation(uiEdi.getDividerLoc());
		}
		if (e.getNewState() == Frame.MAXIMIZED_BOTH) {
			if (uiEdi != null) {
				uiEdi.setSplitPaneXPosition();
			}
		}
	}




	/**
	 * Loads the personal copy picked in the list into the editor and ignores a repeat of the copy
	 * already shown.
	 */
	class DocumentsListListener implements ListSelectionListener {

		// -1: no copy is shown yet (with indOriginal S the original is).
		int actualIndex = -1;

		private void canviarDocumentActual(int selectedIndex) {
			// The index is stored before the worker runs, and the worker reads the field to pick
			// the copy from getDocumentsPe. The list is disabled during the load, and the progress
			// dialog is always closed. A failed load shows an error, and the index keeps the new
			// value.
			if (actualIndex != selectedIndex) {
				actualIndex = selectedIndex;
				new SwingWorker() {


					@Override
					public Object construct() {
						documentsPersonalsList.setEnabled(false);

						AppletBarProgressWorker bpw = new AppletBarProgressWorker("dialog.carregant.doc.title", "dialog.carregant.doc.message");

						String urlNouDocument = appletControllerRevised.getGeneratedDocument().getDocumentsPe().get(actualIndex).getDocumentUrl();
						try {
							appletControllerRevised.canviarDocumentActiu(urlNouDocument);

						} catch (IOException | AppletException | NoConnectionException e) {
							AppletLogger.warn("**>Error carregant document " + urlNouDocument);
							mostraException("error.open.document");
						} finally {
							bpw.tanca();
						}
						documentsPersonalsList.setEnabled(true);
						documentsPersonalsList.requestFocus();

						return 0;
					}
				};
			}
		}

		@Override
		public void valueChanged(ListSelectionEvent e) {
			// -1: the selection was cleared (ctrl-click), and the shown document stays
			if (documentsPersonalsList.getSelectedIndex() != -1 && documentsPersonalsList.getSelectedIndex() != actualIndex) {
				canviarDocumentActual(documentsPersonalsList.getSelectedIndex());
			}
		}

	}

	/**
	 * Opens a PDF with the reader path read from the registry; a missing path makes start fail,
	 * which is only logged. The process is tracked so finalitzar can destroy it.
	 */
	public static void obrirAcrobatReader(String arxiuPdf) {
		try {
			String acrobatExe = getProgramPathByRegistry(ACROBAT_READER_REG_KEYS);
			AppletLogger.warn("**> acrobatExe: " + acrobatExe);
			ProcessBuilder processBuilder = new ProcessBuilder();
			processBuilder.command(acrobatExe, arxiuPdf);
			Process p = processBuilder.start();
			processList.add(p);
		} catch (Exception ex) {
			AppletLogger.error(ex.getMessage(), ex);
		}
	}



}
