/*
 * A general return value that pairs an integer status code and a message with an untyped payload
 * returned as Object.
 */
package pl.lorriren.structs;

public class Result {

	private int kodStatusu;
	private String msg;
	private Object obj;

	public Result(int kodStatusu, String msg, Object obj) {
		super();
		this.kodStatusu = kodStatusu;
		this.msg = msg;
		this.obj = obj;
	}

	public int getKodStatusu() {
		return kodStatusu;
	}

	public String getMsg() {
		return msg;
	}

	public Object getObject() {
		return obj;
	}

	@Override
	public String toString() {
		// Spreads the three fields over three lines.
		return "KodStatusu = " + kodStatusu + " \nMSG = " + msg + "\nObj = "
				+ obj;
	}

}
