/*
 * ORMLite table row for a text entry with a name, an indexed category, a sort value and a deletion
 * flag.
 */
package ro.ixmetec.android.dbmodels;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class DBAdvice {

    @DatabaseField(generatedId = true,allowGeneratedIdInsert = true)
    public int id;
	@DatabaseField
	public String name;				//NUME
	/**
	 * Indexed so that queries filtering by category can use the index instead of scanning the
	 * table.
	 */
	@DatabaseField(index = true)
	public int category;
	@DatabaseField
	public String text;
    @DatabaseField
    public int order = 0;
    @DatabaseField
    public int is_deleted = 0;


	public String getText() {
		return text;
	}
	public void setText( String data_) {
		text = data_;
	}
}
