/*
 * Result of resolving one mark: the mark name and whether the operation succeeded. Both are set
 * only by the constructor.
 */
package cat.gencat.justicia.edi.applet.fusions;

public class RetornGetResolucionMarcaOperacio
{
        private String nomMarca;
        private boolean operacioOK;

        public RetornGetResolucionMarcaOperacio(String nomMarca, boolean operacioOK)
        {
            this.nomMarca = nomMarca;
            this.operacioOK = operacioOK;
        }

        public boolean isOperacioOK()
        {
            return operacioOK;
        }
}
