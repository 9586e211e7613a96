package cat.gencat.justicia.edi.applet.openoffice;

import com.sun.star.beans.PropertyValue;
import com.sun.star.frame.DispatchDescriptor;
import com.sun.star.frame.FrameActionEvent;
import com.sun.star.frame.XDispatch;
import com.sun.star.frame.XDispatchProvider;
import com.sun.star.frame.XDispatchProviderInterception;
import com.sun.star.frame.XDispatchProviderInterceptor;
import com.sun.star.frame.XFrame;
import com.sun.star.frame.XFrameActionListener;
import com.sun.star.frame.XInterceptorInfo;
import com.sun.star.frame.XStatusListener;
import com.sun.star.lang.EventObject;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.util.URL;

import es.caltelix.edi.applet.MainEditorJWS;
import es.caltelix.edi.applet.utils.SwingWorker;

/**
 * Command interceptor for the <CODE>edi:VeureValorMarca</CODE> commands. This class implements the following interfaces:
 * <UL>
 * <LI><CODE>com.sun.star.frame.XDispatchProviderInterceptor</CODE>
 * <LI><CODE>com.sun.star.frame.XInterceptorInfo</CODE>
 * <LI><CODE>com.sun.star.frame.XFrameActionListener</CODE>
 * <LI><CODE>com.sun.star.frame.XDispatch</CODE>
 * </UL>
 * The interceptor is registered with the frame by <CODE>startListening()</CODE>.<BR>
 * The <CODE>dispatch()</CODE> method of the <CODE>XDispatch</CODE> runs the mark
 * fusion action for the position given in the command URL.
 */
public class VeureValorMarquesCommandInterceptor implements XFrameActionListener,
    XDispatchProviderInterceptor, XInterceptorInfo, XDispatch
                                            {

    private MainEditorJWS mainEditorJWS;
    
    private XFrame xFrame;
    private XDispatchProvider xMaster;
    private XDispatchProvider xSlave;
    private boolean bDead;
    private boolean isActionListener;

    public VeureValorMarquesCommandInterceptor(MainEditorJWS mainEditorJWS, XFrame xFrame) {
        this.mainEditorJWS = mainEditorJWS;
        this.xFrame = xFrame;
        xSlave = null;
        xMaster = null;
        isActionListener = false;
        bDead = false;

    }

    /* XDispatchProviderInterceptor */

    public XDispatchProvider getSlaveDispatchProvider() {
        // Slave and master are set by the frame's interception machinery, possibly from another
        // thread, so access is synchronized.
        synchronized (this) {
            return xSlave;
        }
    }

    public void setSlaveDispatchProvider(XDispatchProvider xSlave) {
        synchronized (this) {
            this.xSlave = xSlave;
        }
    }

    public XDispatchProvider getMasterDispatchProvider() {
        synchronized (this) {
            return xMaster;
        }
    }

    public void setMasterDispatchProvider(XDispatchProvider xMaster) {
        synchronized (this) {
            this.xMaster = xMaster;
        }
    }

    /*  queryDispatch
     * If the main part of the requested URL starts with <CODE>edi:VeureValorMarca</CODE>
     * then this object is returned, otherwise the slave dispatch provider answers.
     */
    public XDispatch queryDispatch(URL url, String sTarget, int nSearchFlags) {

        //Test if the path matches
        //confirma que la URL passada starts amb edi:VeureValorMarca
        if (url.Main.startsWith("edi:VeureValorMarca")) {
            // Matches by prefix, so any command starting with "edi:VeureValorMarca", with or
            // without query parameters, is routed to dispatch().
            return this;
        } else {   // in this case the test does not match: the next provider in the chain answers
            XDispatchProvider slave = getSlaveDispatchProvider();
            return slave == null ? null : slave.queryDispatch(url, sTarget, nSearchFlags);
        }
    }

    /*  queryDispatches
     * This function is called as an <CODE>XDispatchProviderInterceptor</CODE>
     * for example by a frame to query the original dispatch provider for URLs.
     * For each entry of the <CODE>DispatchDescriptor</CODE> this object checks if it
     * can handle this URL and if yes it returns itself.
     */
    public XDispatch[] queryDispatches(DispatchDescriptor[] lDescriptor) {
        //If this object is already disposed, then return an empty array
        synchronized (this) {
            // Once dead, no URL is handled, and an empty array is returned instead of one sized to
            // the request.
            if (bDead) {
                return new XDispatch[0];
            }
        }
        //The size of this array must always be the same as the array of
        //DispatchDescriptors passed to queryDispatches
        //link the DispatchDescriptors to the FeatureURL and
        //pass it to the queryDispatch method
        int nCount = lDescriptor.length;
        // One slot per descriptor, in the same order; unmatched URLs get the slave's answer.
        XDispatch[] lDispatcher = new XDispatch[nCount];
        for (int i = 0; i < nCount; i++) {
            lDispatcher[i] = queryDispatch(lDescriptor[i].FeatureURL,
                lDescriptor[i].FrameName, lDescriptor[i].SearchFlags);
        }

        return lDispatcher;
    }

    /* Start Listening
     * This function connects the interceptor with the frame.
     * It registers this object as frame action listener and event listener
     * of the current frame and as dispatch provider interceptor.
     */
    public void startListening() {
        XFrame NewxFrame = null;
        synchronized (this) {
            //If this object is already disposed then nothing has to be done
            if (bDead) {
                return;
            }
            //If there is no frame then nothing has to be done
            if (xFrame == null) {
                return;
            }
            //If the startListening function has been already called then return
            if (isActionListener) {
                return;
            }
            // The frame is copied under the lock so the interception registration uses the value
            // seen when the checks passed.
            NewxFrame = xFrame;
        }
        //Register frame action listener.
        xFrame.addFrameActionListener(this);
        //Register event listener.
        xFrame.addEventListener(this);
        //Register interceptor object with the frame's interceptor dispatch provider
        XDispatchProviderInterception xRegistration =
            UnoRuntime.queryInterface(
                XDispatchProviderInterception.class, NewxFrame);
        // Registration places this object in the frame's dispatch chain; queryDispatch then
        // answers for matching URLs and passes the rest to the slave.
        xRegistration.registerDispatchProviderInterceptor(this);
        synchronized (this) {
            // Set only after all three registrations succeed, so a failure part-way leaves the
            // flag false and a later call registers again.
            isActionListener = true;
        }

    }

    /*
    XFrameActionListener
     */
    public void frameAction(FrameActionEvent frameActionEvent) {

    }


    public void disposing(EventObject eventObject) {

    }

    /* XInterceptorInfo
     Returns an array of strings describing the URLs a dispatch-interceptor will handle.
     The asterisk is a wildcard.
     */
    public String[] getInterceptedURLs() {
        // Must stay consistent with the prefix tested in queryDispatch, or the frame may route
        // URLs this object rejects, or skip ones it accepts.
        return new String[]{"edi:VeureValorMarca*"};
    }


    // Dispatch method
    public void dispatch(final URL url,
        PropertyValue[] propertyValues) {

        // Expects a command URL of the form built by the menu interceptor, e.g.
        // "edi:VeureValorMarca?x=120&y=340" gives x=120, y=340; a URL with no '?' fails here with
        // an index error.
        final int[] position = this.parseParams(url);
        final int x = position[0];
        final int y = position[1];
        
        
        // The mark fusion action runs in a SwingWorker so the office dispatch call returns without
        // waiting for it; this method gives no feedback to the caller.
        new SwingWorker() {
            @Override
            public Object construct() {
                mainEditorJWS.fusionMarksPositionAction(x, y);
                return 0;
            }
        };
        
    }
    
    private int[] parseParams(URL url) {
        // Only the text after the first '?' is read; any further '?' splits off and is ignored.
        String paramsUrl = url.Complete.split("\\?")[1];
        String[] params = paramsUrl.split("&");
        
        // Coordinates missing from the query stay 0, so "?x=5" yields position (5, 0).
        int x = 0;
        int y = 0;
        for (String param:params){
            // A parameter without '=' leaves paramFields with one entry; if its name is "x" or
            // "y", reading paramFields[1] throws.
            String[] paramFields = param.split("=");
            if (paramFields[0].equals("x")) {
                // A non-numeric value throws NumberFormatException, which reaches dispatch()
                // uncaught.
                x = Integer.parseInt(paramFields[1]);
            }
            if (paramFields[0].equals("y")) {
                y = Integer.parseInt(paramFields[1]);
            }
        }
        return new int[]{x,y};
    }


    public void addStatusListener(XStatusListener xStatusListener,
        URL url) {


    }


    public void removeStatusListener(XStatusListener xStatusListener,
        URL url) {

    }



}
