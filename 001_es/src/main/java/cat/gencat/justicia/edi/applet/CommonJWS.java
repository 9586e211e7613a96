/*
 * Base frame for the applet windows: it turns name:=value program arguments into a parameter map,
 * optionally decrypts the values marked as encrypted, and works out which LibreOffice install is
 * in use. Subclasses read values through getParameter and call commonInit to localise, theme and
 * maximise the window. KeepJWTTokenRunnable loops on its own thread, sleeping until two minutes
 * before the access token expires and then refreshing it, with a growing delay after failures. It
 * reads appletParams, so loadAppletParams has to run before the runnable starts.
 */
package cat.gencat.justicia.edi.applet;

import cat.gencat.justicia.edi.applet.callbacks.NotificadorResultats;
import cat.gencat.justicia.edi.applet.utils.AppletLogger;
import cat.gencat.justicia.ediplus.security.JusticiaCryptoHelper;

import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTParser;

import es.caltelix.edi.applet.AppletParams;
import es.caltelix.edi.applet.theme.EDITheme;
import es.caltelix.edi.applet.utils.AppletConfig;
import es.caltelix.edi.applet.utils.AppletException;
import es.caltelix.edi.applet.utils.AppletLocalization;
import es.caltelix.edi.applet.utils.AppletResourceBundleManager;
import es.caltelix.edi.applet.utils.AppletUtils;
import es.caltelix.edi.httpfiletransfer.client.KeepJWTToken;
import es.caltelix.edi.httpfiletransfer.client.KeepSessionAlive;
import es.caltelix.edi.httpfiletransfer.client.UserExperience;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.UIManager;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;

public class CommonJWS extends JFrame {

	private static final long serialVersionUID = 1L;
	/**
	 * Filled only in the constructor; getAllParameters hands out this same map.
	 */
	private Map<String, String> PARAMETERS = new HashMap<String, String>();
	protected transient NotificadorResultats notificador = new NotificadorResultats();
	protected String unoPath;
	/**
	 * Static, so every instance shares it; each constructor overwrites it through obtenirUnoPath.
	 */
	public static boolean isLO6;	
	private transient KeepSessionAlive ksa = new KeepSessionAlive();
	private transient KeepJWTToken keepJwt = new KeepJWTToken();
	protected AppletParams appletParams = null;

	public CommonJWS(String[] params) {
		AppletLogger.warn("");
		AppletLogger.info("********************************* PARAMETERS INFO *********************************");
		// Lists the parameter names whose value is "true" there; these are masked in the log and
		// decrypted below.
		Properties props = AppletResourceBundleManager.getProperties("parametresEncriptats");
		for (String parameter : params) {
			// Each argument has the form name:=value; arguments that do not split into exactly two
			// parts are skipped, so a value that contains ":=" is dropped. The values of the keys
			// marked in parametresEncriptats (the credentials) are logged masked.
			String[] parts = parameter.split(":=");
			if (parts.length == 2) {
				PARAMETERS.put(parts[0], parts[1]);
				AppletLogger.warn(parts[0] + ": " + ("true".equalsIgnoreCase(props.getProperty(parts[0])) ? "****" : parts[1]));
			}
		}
		try {
			// Boolean.valueOf makes a missing or non-"true" encriptacio value mean no decryption.
			if (Boolean.valueOf(PARAMETERS.get("encriptacio"))) {
				AppletLogger.warn("********************************* PARAMETERS PROCESSATS *********************************");
				for (Map.Entry<String, String> entry : PARAMETERS.entrySet()) {
					if ("true".equalsIgnoreCase(props.getProperty(entry.getKey()))) {
						// Replacing the value of a key already in the map is not a structural
						// change, so the iteration continues safely.
						PARAMETERS.put(entry.getKey(), JusticiaCryptoHelper.desencriptar(entry.getValue()));
						AppletLogger.warn(entry.getKey() + ": ****");
					}
				}
			}
		} catch (Exception e) {
			// Values decrypted before the failure keep their new value, and the rest stay as
			// received.
			AppletLogger.warn("Error desxifrant paràmetres");
		}
		// Runs after parsing because it reads localFolder from the map.
		obtenirUnoPath();
		AppletLogger.warn("");
	}

	

	public String getParameter(String name) {
		return PARAMETERS.get(name);
	}

	public Map<String, String> getAllParameters() {
		return PARAMETERS;
	}

	public void commonInit() {
		// la x no tanca la finestra
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

		// Localitzem el context usat
		AppletLocalization.localizeApplet("applicationResources", new Locale("ca", "ES"));
		// Reads the bundle loaded on the previous line, so localisation has to come first.
		AppletUtils.setAcceptOption(0, AppletLocalization.getAppletMessages().getString("dialog.button.accept"));

		// Estilo del UI
		try {
			// A theme failure is only logged; the window is still shown and maximised.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			EDITheme.setTheme();
		} catch (Exception e) {
			AppletLogger.error(e.getMessage(), e);
		}

		// Maximizamos la ventana
		this.setVisible(true);
		// The OR adds maximisation while keeping any other state bits the frame already has.
		this.setExtendedState(this.getExtendedState() | JFrame.MAXIMIZED_BOTH);
	}

	/**
	 * Metodo para mostrar información de la applet
	 */
	public void printAppletInfo() {

		AppletLogger.warn("");
		AppletLogger.info("********************************* JWT INFO *********************************");
		AppletLogger.warn(getClass().getName() + "(" + AppletConfig.getProperty("applet.versionLO") + ") : [" + this.getWidth() + "x" + this.getHeight() + "]");
		AppletLogger.warn("java.home   :" + System.getProperty("java.home"));
		AppletLogger.warn("java.version:" + System.getProperty("java.version"));
		AppletLogger.warn("user.name :" + System.getProperty("user.name"));
		AppletLogger.warn("os.name :" + System.getProperty("os.name"));
		AppletLogger.warn("");

	}

	/**
	 * Metodo para mostrar información de la applet lite
	 */
	public void printAppletInfoLite() {
		AppletLogger.warn(getClass().getName() + "(" + AppletConfig.getProperty("appletlite.versionLO") + ") : [" + this.getWidth() + "x" + this.getHeight() + "]");
		AppletLogger.warn("java.home   :" + System.getProperty("java.home"));
		AppletLogger.warn("java.version:" + System.getProperty("java.version"));
		AppletLogger.warn("user.name :" + System.getProperty("user.name"));
	}

	
	/**
	 * A null input is trimmed to an empty string rather than failing; the decoded bytes are read
	 * as UTF-8.
	 */
	public String decode(String string) throws UnsupportedEncodingException {
		
		return new String(Base64.decodeBase64(StringUtils.trimToEmpty(string).getBytes("UTF-8")), "UTF-8");
	}

	
	/**
	 * Unlike decode, a null argument is not tolerated.
	 */
	public String encode(String string) throws UnsupportedEncodingException {
		return new String(Base64.encodeBase64(string.getBytes("UTF-8")), "UTF-8");
	}

	
	public String getUnoPath() {
		return unoPath;
	}

	private static void setIsLO6(final boolean newValue) {
		CommonJWS.isLO6 = newValue;
	}
	
	/**
	 * The localFolder parameter takes precedence over the UNO_PATH environment variable.
	 */
	private void obtenirUnoPath() {
		if (getParameter("localFolder") != null) {
			unoPath = getParameter("localFolder");
		} else {
			Map<String, String> env = System.getenv();
			unoPath = env.get("UNO_PATH");
		}
		//si unoPath conté 3.6 serà LO3 en la resta anem a LO6 (també sense unoPath).
		CommonJWS.setIsLO6(! StringUtils.contains(unoPath, "LibreOffice 3.6"));
	}

	
	 /**
	  * Builds the applet version, then the LibreOffice tag, then the server's version. On
	  * IOException the stack trace is printed and the result keeps only the parts already
	  * appended, for example "<version>-LO6/".
	  */
	 public String getVersion() {
		    String LOVersion = isLO6 ? "-LO6/" : "-LO3/";
		    StringBuilder sb = new StringBuilder();
		    try {
		      sb.append(AppletConfig.getProperty("applet.versionLO")).append(LOVersion)
		          .append(new UserExperience().getEdiVersion(this.PARAMETERS.get("pathServidor"), this.getParameter("accessTokenJWT")));
		    } catch (IOException e) {
		      e.printStackTrace();
		    }
		    return sb.toString();
		  }
	
	
	/**
	 * Refresh failures here are logged and swallowed, whereas keepJWTToken passes them on to the
	 * caller.
	 */
	protected void keepSessionAlive(AppletParams params) {
	    try {
	      this.ksa.execute(params);
	    } catch (Exception e) {
	      AppletLogger.error(e.getMessage(), e);
	    }
	  }
	
	protected void keepJWTToken(AppletParams params) throws IOException, AppletException {
	    this.keepJwt.execute(params);
	  }
	  
	
	  public class KeepJWTTokenRunnable implements Runnable {

    /**
     * While null, the next pass waits for the token's expiry; otherwise it holds the back-off
     * delay in milliseconds.
     */
    private Long attemptTimeout = null;

    @Override
    public void run() {

      boolean keepItRunning = true;

      while (keepItRunning) {
        try {
          keepJWT();
        } catch (InterruptedException e) {
          AppletLogger.warn("KeepJWTToken Got interrupted");
          keepItRunning = false;
        } catch (ParseException | IOException | AppletException e) {
          AppletLogger.error("Error refrescant el token jwt", e);
          // The first failure waits 120000 ms, and each consecutive failure doubles that (240000,
          // 480000 and so on); a success resets it to null.
          attemptTimeout = attemptTimeout == null ? 120 * 1000l : attemptTimeout * 2;
        }
      }
      AppletLogger.warn("Thread KeepJWTToken finished");
    }

    private void keepJWT() throws InterruptedException, ParseException, IOException, AppletException {

      if (attemptTimeout != null) {
        Thread.sleep(attemptTimeout);
      }

      else {
        // The token is re-read from appletParams on each pass rather than cached.
        JWT parsedJWT = JWTParser.parse(appletParams.get("accessTokenJWT"));
        Date expiry = parsedJWT.getJWTClaimsSet().getExpirationTime();
        // Marge de 2 minuts abans de l'expiració del token
        if (expiry != null) {
          // For example, a token expiring in 10 minutes gives a sleep of 480000 ms. A token
          // already within 2 minutes of expiry, or one with no expiry claim, is refreshed without
          // waiting.
          long sleep = expiry.getTime() - new Date().getTime() - (120 * 1000l);

          if (sleep > 0) {
            Thread.sleep(sleep);
          }
        }
      }
      keepJWTToken(appletParams);
      attemptTimeout = null;
      AppletLogger.warn("**> KeepJWTToken Executed");
    }

  }

  /**
   * Must run before KeepJWTTokenRunnable starts, because the runnable reads appletParams.
   */
  protected void loadAppletParams() {
    this.appletParams = new AppletParams();
    this.appletParams.setAllParameters(getAllParameters());
  }

}
