/*
 * A Result extended with a voucher type, VOUCHER_PRODUCT or VOUCHER_POINTS, and an accompanying
 * id_value.
 */
package pl.lorriren.structs;

public class ResultVoucher extends Result {

	public static final int VOUCHER_PRODUCT = 1;
	public static final int VOUCHER_POINTS = 2;

	private int type;
	private int id_value;

	/**
	 * Copies only the base fields. type and id_value stay 0, which matches neither voucher type.
	 */
	public ResultVoucher(Result result) {
		super(result.getKodStatusu(), result.getMsg(), result.getObject());
	}

	public ResultVoucher(int kodStatusu, String msg, Object obj, int type,
			int id_value) {
		super(kodStatusu, msg, obj);
		this.type = type;
		this.id_value = id_value;
	}

	public int getType() {
		return type;
	}

	public int getId_Value() {
		return id_value;
	}

}
