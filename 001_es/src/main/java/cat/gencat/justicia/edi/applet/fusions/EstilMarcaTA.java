/*
 * Holds two flags, bordes and cabecera. Both are set only by the constructor and read back through
 * getters, so an instance never changes after it is built.
 */
package cat.gencat.justicia.edi.applet.fusions;

public class EstilMarcaTA
{
        private boolean bordes  = false;
        private boolean cabecera = false;
        
        public EstilMarcaTA(boolean bordes, boolean cabecera)
        {
            this.bordes = bordes;
            this.cabecera = cabecera;
        }
        
        public boolean isBordes()
        {
            return bordes;
        }
        
        public boolean isCabecera()
        {
            return cabecera;
        }
}
