/*
 * Concrete CrudPanel whose add and modify handlers do nothing; delete and refresh keep the base
 * behaviour.
 */
package pagination;

import javax.swing.JTable;

public class DefaultCrudPanel extends CrudPanel {

	public DefaultCrudPanel(JTable jtable) {
		super( jtable);
	}

	@Override
	public void onAdd() {
		
	}

	@Override
	public void onModify() {
		
	}
	
	

}
