/**
 * Stand-in for the outside guest-account service: it holds no account, so there is
 * no access code to show (getCode() answers null).
 */
public final class Account {
	public String getCode() {
		return null;
	}
}
