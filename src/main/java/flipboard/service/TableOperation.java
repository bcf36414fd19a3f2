/*
 * delete runs on the manager's database against table, which must be set before execute.
 */
package flipboard.service;

/** An operation on one table of the manager's database; the manager sets the table. */
public abstract class TableOperation {
	String table;

	public abstract void execute();

	protected int delete(String where, String[] args) {
		return FlipboardManager.instance.db.delete(table, where, args);
	}
}
