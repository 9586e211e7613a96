/*
 * Shows a document's marks as a Swing tree, or a read-only "not found" text area when built with
 * no arguments. The data constructor counts the non-PF marks to label the root. It then builds
 * group, mark and style nodes, with groups sorted by name ignoring accents and case, and adds a
 * button that flips the sort code between C and N and reports it to the registered listener.
 * Double-clicking a row inserts the selected mark: its values are read from the node, MA marks get
 * a counter-based id and a typed name, and the result is passed to AppletMarcaTag.
 */
package es.caltelix.edi.applet;

import cat.gencat.justicia.edi.applet.AppletBarProgressWorker;
import cat.gencat.justicia.edi.applet.utils.AppletLogger;

import es.caltelix.edi.applet.dialog.EDIMessageDialog;
import es.caltelix.edi.applet.theme.EDIButton;
import es.caltelix.edi.applet.utils.AppletConfig;
import es.caltelix.edi.applet.utils.AppletLocalization;
import es.caltelix.edi.applet.utils.AppletUtils;
import es.caltelix.edi.model.EstilMarcaResponseViewModel;
import es.caltelix.edi.model.GrupMarquesResponseViewModel;
import es.caltelix.edi.model.MarcaResponseVieModel;
import es.caltelix.edi.model.MarquesDocumentResponseViewModel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.commons.lang.StringUtils;

public class AppletMarcas extends JPanel implements MouseListener, ActionListener{

	private static final long serialVersionUID = 1592203108471435365L;

	/**
	 * Created only by the no-argument constructor, so it stays null in the tree view.
	 */
	private JTextArea mensaje = null;
	/**
	 * Created only by the data constructor, so it stays null in the placeholder view.
	 */
	private JTree tree = null;
	private JScrollPane scrollPane = null;
	/**
	 * Only read and written through its accessors; nothing in this class sets it.
	 */
	private boolean arbreMarquesCalculat = false;
	
	private JButton reordenarMarquesButton = null;
	//Puede ser código (C) o nombre (N)
	private String ordenacioMarques = null;

	/**
	 * Transient, so the listener is left out when the panel is serialized. It stays null until
	 * setOrdenacioMarquesListener is called.
	 */
	private transient OrdenacioMarquesListener ordenacioMarquesListener;

	
	public static void main(String[] args) {
		new AppletMarcas();
	}

	/**
	 * Each component is null-checked because each constructor creates a different subset of them.
	 */
	public void activarArbre(boolean enabled){
		if (this.scrollPane!=null)
			this.scrollPane.setEnabled(enabled);
		if (this.tree!=null)
			this.tree.setEnabled(enabled);
		if (this.mensaje!=null)
			this.mensaje.setEnabled(enabled);
	}
	
	/**
	 * Placeholder view: one titled, read-only, word-wrapped text area inside a scroll pane, with
	 * no tree and no reorder button.
	 */
	public AppletMarcas() {
		super(new BorderLayout());
		this.mensaje = new JTextArea();
		this.mensaje.setEditable(false);
				
		this.mensaje.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder(AppletLocalization.getAppletMessages().getString("applet.marks.title")),
				BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		
		this.mensaje.setLineWrap(true);
		this.mensaje.setWrapStyleWord(true);
		this.mensaje.setText(AppletLocalization.getAppletMessages().getString("applet.marks.nofound"));
		this.mensaje.setAutoscrolls(true);
		this.scrollPane = new JScrollPane(this.mensaje,
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		
		this.add(this.scrollPane);
	}

	//*********************************************************************************************
	/**
	 * Ordena els grups de marques pel nom, sense tenir en compte accents ni majúscules
	 * @param marques Dades de marques de comunicació amb el servidor
	 * @return Llista de grups ordenada
	 */
	private List<GrupMarquesResponseViewModel> obtenirLlistaOrdenadaGrupsVM(MarquesDocumentResponseViewModel marques){
		// Insertion sort: each group goes before the first kept group whose name compares greater
		// or equal. For example, Civil, acta, Banc gives [Civil], then [acta, Civil], then [acta,
		// Banc, Civil]. An equal name lands before the earlier one, so ties come out in reverse
		// input order.
		List<GrupMarquesResponseViewModel> retorn = new ArrayList<GrupMarquesResponseViewModel>();
		boolean insertat;
		for(GrupMarquesResponseViewModel grupMarca : marques.getGrupsMarques()){
			if(retorn.isEmpty()) retorn.add(grupMarca);
			else{
				insertat = false;
				for(int i=0;i<retorn.size();i++){
					if(AppletUtils.removeDiacriticalMarks(retorn.get(i).getNomGrupMarques()).compareToIgnoreCase(AppletUtils.removeDiacriticalMarks(grupMarca.getNomGrupMarques())) >= 0){
						retorn.add(i,grupMarca);
						insertat = true;
						break;
					}
				}
				// The new name is greater than every kept name, so it goes at the end.
				if(!insertat) retorn.add(grupMarca);
			}
		}
		return retorn;
	}
	
	/**
	 * Contador de marques que no són de tipus PF
	 * @param marques
	 */
	private int comptadorMarquesVM(MarquesDocumentResponseViewModel marques) {
		// Uses the same PF filter as the tree builder, so the root label matches the number of
		// mark nodes. A mark whose type is null is counted.
		int total = 0;
		for (GrupMarquesResponseViewModel grupsMarque : marques.getGrupsMarques()) {
			for (MarcaResponseVieModel marca : grupsMarque.getLlistaMarques()) {
				if (!"PF".equals(marca.getTipusMarca())) {
					total++;
				}
			}
		}
		return total;
	}


	/**
	 * Genera l'arbre de marques amb l'estructura View
	 * @param marques Dades de marques de comunicació amb el servidor
	 * @param root Arrel de l'arbre
	 * @param formatMarca Formata el text i la data de les marques
	 */
	private void obtenirArbreMarquesVM(MarquesDocumentResponseViewModel marques, DefaultMutableTreeNode root, String formatMarca) {
		
		DefaultMutableTreeNode
			nodeGrupMarques,
			nodeMarques,
			nodeEstils;
		
		// A group node is added before its marks are filtered, so a group made only of PF marks
		// still appears as an empty node.
		for (GrupMarquesResponseViewModel grupMarques : this.obtenirLlistaOrdenadaGrupsVM(marques)) {
			nodeGrupMarques = new DefaultMutableTreeNode(new AppletTreeGrupMarca(grupMarques));
			root.add(nodeGrupMarques);
			for (MarcaResponseVieModel marca : grupMarques.getLlistaMarques()) {
				if (!"PF".equals(marca.getTipusMarca())) {
					// The formatMarca value, the sort code in the data constructor, is handed to
					// each mark's display object.
					nodeMarques = new DefaultMutableTreeNode(new AppletTreeMarca(marca, formatMarca));
					nodeGrupMarques.add(nodeMarques);
					// Only the style list is null-checked; each group's mark list is iterated
					// directly.
					if (marca.getLlistaEstil() != null) {
						for (EstilMarcaResponseViewModel estil : marca.getLlistaEstil()) {
							nodeEstils = new DefaultMutableTreeNode(new AppletTreeEstil(estil));
							nodeMarques.add(nodeEstils);
						}
					}
				}
			}
		}
	}
	//*********************************************************************************************
	
	private void insercioMarca(AppletControllerRevised ac, String helper, String idPlantilla){
		// When the controller reports merged PE marks, the code waits the configured dialog
		// timeout, shows a warning and skips the insertion entirely.
		if(ac.isFusionadesMarquesPE()){
			try {
				Thread.sleep(AppletConfig.getTimeoutDialegs());
			} catch (InterruptedException ignored) {
			}
			EDIMessageDialog.showDialog(null, AppletLocalization.getAppletMessages().getString("information.addmarks.fussionedPE"), AppletLocalization.getAppletMessages().getString("information.title"),
					JOptionPane.OK_CANCEL_OPTION, EDIMessageDialog.MessageIcon.WARNING);
			return;
		}
		// Any failure during insertion is logged and shown as an error dialog instead of reaching
		// the mouse handler.
		try {
			this.insertarMarca(ac, helper, idPlantilla);
		} catch (Exception exception) {
			AppletLogger.error(exception.getMessage(),exception);
			EDIMessageDialog.showDialog(null,AppletLocalization.getAppletMessages().getString("information.addmarks"),AppletLocalization.getAppletMessages().getString("information.title"),
					JOptionPane.OK_CANCEL_OPTION, EDIMessageDialog.MessageIcon.ERROR);
		}
	}

	public AppletMarcas(
			final AppletControllerRevised ac, 
			boolean isFiltrat, 
			MarquesDocumentResponseViewModel marcas,
			final String helper,
			final String idPlantilla, 
			String ordenacioMarques 
			) {
		super(new BorderLayout(5, 5));
		

		String titol = "applet.marks.title";
		if (isFiltrat) {
			titol = "applet.marks.title2";
		}
		// The progress dialog uses the same title key as the tree border. The finally block closes
		// it even if building the tree throws.
		AppletBarProgressWorker barProgress = new AppletBarProgressWorker(titol, "jprogressbar.message1");
		
		try {
			int totalMarcas = this.comptadorMarquesVM(marcas);
			DefaultMutableTreeNode root = null;
			// Root label by count: 1 uses the total1 text, 3 gives "3 " plus the total text, and 0
			// uses the empty text.
			if (totalMarcas == 1) {

				root = new DefaultMutableTreeNode(AppletLocalization.getAppletMessages().getString("applet.marks.total1"));
			} else {

				if (totalMarcas > 1) {
					root = new DefaultMutableTreeNode(totalMarcas + " "+ AppletLocalization.getAppletMessages().getString("applet.marks.total"));
				} else {
					root = new DefaultMutableTreeNode(AppletLocalization.getAppletMessages().getString("applet.marks.empty"));
				}
			}

			this.obtenirArbreMarquesVM(marcas, root, ordenacioMarques);
			this.tree = new JTreeEDI(root);

			// Registration with the shared ToolTipManager is what makes Swing call
			// JTreeEDI.getToolTipText on hover.
			ToolTipManager.sharedInstance().registerComponent(this.tree);

			this.tree.addMouseListener(this);

			this.tree.setRootVisible(true);
			this.tree.setShowsRootHandles(true);
			this.tree.setAutoscrolls(true);
			this.tree.setEditable(false);
			this.tree.addMouseListener(this);
			this.tree.setScrollsOnExpand(true);

			this.tree.setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createTitledBorder(AppletLocalization.getAppletMessages().getString(titol)),
					BorderFactory.createEmptyBorder(5, 5, 5, 5)));

			// Single selection keeps insertarMarca's use of the last selected path component
			// unambiguous.
			this.tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
			this.tree.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(
						//Controlar la pulsacion de un boton en el arbol, en este caso estar pendiente de ver el doble click
						MouseEvent e) {
					// A click outside any row returns -1 and is ignored. A double click on any
					// row, including the root or a group, starts insertion.
					int selRow = tree.getRowForLocation(e.getX(), e.getY());
					if (selRow != -1) {
						if (e.getClickCount() == 2) {
							insercioMarca(ac, helper, idPlantilla);
						}
					}
				}
			});

			// Filtered results are shown fully expanded.
			if (isFiltrat) {
				this.expandAll(this.tree);
			}
		
			this.scrollPane = new JScrollPane(this.tree,
					JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
					JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
	
			this.add(this.scrollPane, BorderLayout.CENTER);
			
			
			
			// Stored before the button is created because getOrdenacioButtonText reads this field.
			this.ordenacioMarques = ordenacioMarques;
			
			this.reordenarMarquesButton = EDIButton.createStandardButton(getOrdenacioButtonText()); 
			this.reordenarMarquesButton.addActionListener(this);
			this.add(this.reordenarMarquesButton, BorderLayout.SOUTH);
		} finally{
			barProgress.tanca();
		}

	}

	/** Expande totes els fills del JTreeEDI
	  @param tree */
	public void expandAll(JTree tree) {
		int row = 0;
		// getRowCount is re-read on every pass, and expanding a row adds its children as new rows.
		// The loop therefore reaches and expands nested levels too.
		while (row < tree.getRowCount()) {
			tree.expandRow(row);
			row++;
		}
	}

	/**
	 * Insereix la marca en el fitxer
	 * <br>
	 * El que fa es capturar la marca (node seleccionat) i obtenir els valors que siguin necessaris segons la seva tipologia.
	 * @param ac
	 * @param helper
	 * @param idPlantilla
	 * @throws Exception
	 */
	public void insertarMarca(AppletControllerRevised ac, String helper, String idPlantilla) throws Exception {
		
		this.tree.revalidate();
		// Reads the node selected by the double click. Insertion works from this selection, not
		// from the mouse position.
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) this.tree.getLastSelectedPathComponent();
		Object nodeInfo = node.getUserObject();

		// For the root, a group, or a mark that has styles (which is not a leaf), the five values
		// stay empty strings and are passed on as such.
		String tipusMarca = "";
		String idMarca = "";
		String nomMarca = "";
		String idEstil = "";
		String nomEstil = "";

		if (nodeInfo instanceof AppletTreeMarca && node.isLeaf()) {

			// Valors de la marca seleccionada
			tipusMarca = ((AppletTreeMarca) nodeInfo).getTipusMarca();
			idMarca = ((AppletTreeMarca) nodeInfo).getIdMarca();
			nomMarca = ((AppletTreeMarca) nodeInfo).getNomMarca();
		} else
			
		if (nodeInfo instanceof AppletTreeEstil && node.isLeaf()) {
			// Valors de la marca pare i de l'estil seleccionat
			tipusMarca = ((AppletTreeMarca) ((DefaultMutableTreeNode) ((DefaultMutableTreeNode) this.tree.getLastSelectedPathComponent()).getParent()).getUserObject()).getTipusMarca();
			idMarca = ((AppletTreeMarca) ((DefaultMutableTreeNode) ((DefaultMutableTreeNode) this.tree.getLastSelectedPathComponent()).getParent()).getUserObject()).getIdMarca();
			nomMarca = ((AppletTreeMarca) ((DefaultMutableTreeNode) ((DefaultMutableTreeNode) this.tree.getLastSelectedPathComponent()).getParent()).getUserObject()).getNomMarca();
			idEstil = ((AppletTreeEstil) nodeInfo).getIdEstil();
			nomEstil = ((AppletTreeEstil) nodeInfo).getNomEstil();
		}

		if ("MA".equals(tipusMarca)) {

			//Les marques MA son manuals: es genera un id propi amb un comptador
			//i es pregunta per DLG quin valor assignar.
			idMarca = idMarca + "_" + idPlantilla + "_" + ac.getComptadorMarquesMA();
			ac.incrementarComptadorMarquesMA();
			// A throwaway frame owns the input dialog and is disposed once the dialog returns. If
			// the user cancels, showInputDialog returns null for the name.
			JFrame propietari = new JFrame();
			nomMarca = JOptionPane.showInputDialog(
					propietari, 
					AppletLocalization.getAppletMessages().getString("dialog.addmarks.MA.label"),
					AppletLocalization.getAppletMessages().getString("dialog.addmarks.MA.title"), 
					JOptionPane.WARNING_MESSAGE);
			propietari.dispose();
		}

		AppletMarcaTag appletMarcaTag = new AppletMarcaTag();
		appletMarcaTag.marcaAction(
				ac, 
				tipusMarca, 
				idMarca,
				nomMarca, 
				idEstil, 
				nomEstil, 
				helper);
					}

	@Override
	public void mouseClicked(MouseEvent event) {
		// Not implemented
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		// Not implemented
	}

	@Override
	public void mouseExited(MouseEvent e) {
		// Not implemented
	}

	@Override
	public void mousePressed(MouseEvent e) {
		// Not implemented
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		// Es refresca l'scroll del jTree
		this.scrollPane.revalidate();
		this.scrollPane.repaint();
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// The toggle only reacts to the reorder button. Any value other than C becomes C, and C
		// becomes N.
		if(e.getSource()==reordenarMarquesButton){

			if(this.ordenacioMarques.equals("C")){
				this.ordenacioMarques = "N";
			}else{
				this.ordenacioMarques = "C";
			}
			// The new code is only reported if a listener was registered after construction.
			if (this.ordenacioMarquesListener!=null){
				this.ordenacioMarquesListener.onOrdenacioChange(this.ordenacioMarques);
			}
			
		}
	}
	public interface OrdenacioMarquesListener{
		void onOrdenacioChange(String ordenacio);
	}
	
	private class JTreeEDI extends JTree{

		private static final long serialVersionUID = 1L;

		public JTreeEDI(DefaultMutableTreeNode node){
			super(node);
		}
		@Override
		public String getToolTipText(MouseEvent e) {
			String toolTipText = null;
			Object tip=null;

			// No path under the cursor means no tooltip.
			TreePath path=getPathForLocation( e.getX(),e.getY());
			if (path!=null){
				tip=path.getLastPathComponent();
			}
		    if (tip!=null){
		    	DefaultMutableTreeNode node = (DefaultMutableTreeNode)tip;
		    	
		    	Object object = node.getUserObject();
		    	
		    	// Class names are compared exactly, so only these three types get a tooltip. The
		    	// root's String gets null.
		    	if(StringUtils.equals(object.getClass().getName(),"es.caltelix.edi.applet.AppletTreeGrupMarca")){
		    		toolTipText = ((AppletTreeGrupMarca)object).getNomGrupMarca();
		    	}else if(StringUtils.equals(object.getClass().getName(),"es.caltelix.edi.applet.AppletTreeMarca")){
		    		toolTipText = ((AppletTreeMarca)object).getDescMarca();			    		
		    	}else if(StringUtils.equals(object.getClass().getName(),"es.caltelix.edi.applet.AppletTreeEstil")){
		    		// A style shows its parent mark's description rather than its own text.
		    		toolTipText = ((AppletTreeMarca)((DefaultMutableTreeNode)node.getParent()).getUserObject()).getDescMarca();			    		
		    	}			    	
		    }
		    return toolTipText;
		}
			
	}

	public boolean isArbreMarquesCalculat() {
		return arbreMarquesCalculat;
	}

	public void setArbreMarquesCalculat(boolean arbreMarquesCalculat) {
		this.arbreMarquesCalculat = arbreMarquesCalculat;
	}

	/**
	 * When the current code is C, the reordenarMarquesDescripcio suffix is used; N or any other
	 * value gets reordenarMarquesCodi. The label is built once, when the button is created.
	 */
	private String getOrdenacioButtonText() {
		String text = AppletLocalization.getAppletMessages().getString("applet.button.reordenarMarques");
		if("C".equals(this.ordenacioMarques)){
			return text + " " + AppletLocalization.getAppletMessages().getString("applet.button.reordenarMarquesDescripcio");
		}else{
			return text + " " + AppletLocalization.getAppletMessages().getString("applet.button.reordenarMarquesCodi");			
		}
	}

	public void setOrdenacioMarquesListener(OrdenacioMarquesListener ordenacioMarquesListener) {
		this.ordenacioMarquesListener = ordenacioMarquesListener;
	}

	/**
	 * The button exists only in the data view, hence the null check.
	 */
	public void setOrdenacioButtonEnable(boolean enabled) {
		if(this.reordenarMarquesButton!=null){
			this.reordenarMarquesButton.setEnabled(enabled);
		}
	}
}
