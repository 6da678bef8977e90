/*
 * Interface for saving, loading and checking a username and password pair, looked up by an integer
 * id.
 */
package au.com.fenrinia.merchant.ext;

public interface DBInterface {
	public String[] getUsernamePassword(int id);
	public void setUsernamePassword(int id, String username, String password);
	public boolean validAuthDetails();
}
