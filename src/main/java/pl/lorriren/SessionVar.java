/*
 * Lazy singleton of session flags and a mail string; releasing drops the instance, so the next
 * getInstance restores the defaults.
 */
package pl.lorriren;

public class SessionVar implements StaticResourceReleaser {

	private static SessionVar me;

	public boolean hideNiepTipSession = false;
	public boolean hideLibTipSession = false;
	public String lastRegMail="";

	private SessionVar() {
	}

	public static SessionVar getInstance(){
		if(me==null){
			me=new SessionVar();
		}
		return me;
	}

	@Override
	public void ReleaseResources() {
		me=null;
	}
}
