/*
 * Plain holder pairing a category id with its name.
 */
package ro.ixmetec.android.models;

public class CategoryModel {

	public int id;
	public String name;

}
