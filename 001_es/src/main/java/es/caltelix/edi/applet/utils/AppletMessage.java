package es.caltelix.edi.applet.utils;

/**
 * Missatge pendent de mostrar a l'usuari: títol, text i tipus de JOptionPane.
 */
public class AppletMessage {

	private final String title;

	private final String message;

	private final int messageType;

	public AppletMessage(String title, String message, int messageType) {
		this.title = title;
		this.message = message;
		this.messageType = messageType;
	}

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}

	public int getMessageType() {
		return messageType;
	}
}
