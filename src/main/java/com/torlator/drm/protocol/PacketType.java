/*
 * Maps each protocol packet kind to its 16-bit wire code and back. Request and success codes are
 * even and error codes are odd, which isError tests, so valueOf can still class an unknown odd
 * code as an error.
 */
package com.torlator.drm.protocol;

import com.torlator.drm.exceptions.UnsupportedMessageException;

public enum PacketType {
	UPD_REQ((short) 0x02),
	UPD_AVAIL((short) 0x04),
	UPD_GET((short) 0x06),
	UPD((short) 0x08),
	AUTH_REQ((short) 0x0a),
	AUTH_OK((short) 0x0c),
	LOGOUT((short) 0x0e),
	LOGOUT_OK((short) 0x10),
	ACTIVATE_REQ((short) 0x42),
	ACTIVATE_OK((short) 0x44),
	DOC_UPD_REQ((short) 0x12),
	DOC_UPD_OK((short) 0x14),
	DOC_REQ((short) 0x16),
	DOC_REQ_OK((short) 0x18),
	LIST_DOCS_REQ((short) 0x1a),
	LIST_DOCS_OK((short) 0x1c),
	PAGE_INDEX_REQ((short) 0xc4),
	PAGE_INDEX_OK((short) 0xc6),
	EXPORT_REQ((short) 0x1e),
	EXPORT_REQ_OK((short) 0x20),
	IMPORT_REQ((short) 0x22),
	IMPORT_REQ_OK((short) 0x24),
	SYNC_LIST_REQ((short) 0x0100),
	SYNC_LIST_REQ_OK((short) 0x0102),
	CORE_UPD_REQ((short) 0x26),
	CORE_UPD_AVAIL((short) 0x28),
	GET_CORE_UPD((short) 0x2a),
	GET_CORE_UPD_OK((short) 0x2c),
	PLUGIN_UPD_REQ((short) 0x2e),
	PLUGIN_UPD_AVAIL((short) 0x30),
	GET_PLUGIN_UPD((short) 0x32),
	GET_PLUGIN_UPD_OK((short) 0x34),
	LIST_PLUGINS((short) 0x36),
	LIST_PLUGINS_OK((short) 0x38),
	GET_PLUGIN((short) 0x3a),
	PLUGIN_AVAIL((short) 0x3c),
	DOWNLOAD_PLUGIN((short) 0x3e),
	DOWNLOAD_PLUGIN_OK((short) 0x40),
	EXPORT_USER_FILE_REQ((short) 0x84),
	EXPORT_USER_FILE_OK((short) 0x86),
	IMPORT_USER_FILE_REQ((short) 0x88),
	IMPORT_USER_FILE_OK((short) 0x8a),
	DISCONNECT((short) 0x80),
	DISCONNECT_OK((short) 0x82),
	CATALOGUE_LITE_ITEM((short) 0x800),
	CATALOGUE_DOWNLOAD_GET((short) 0x802),
	CATALOGUE_DOWNLOAD_POST((short) 0x804),
	CATALOGUE_LITE((short) 0x806),
	CATALOGUE_GENRES((short) 0x808),
	CATALOGUE_LITE_PAPER((short) 0x80a),
	CATALOGUE_ARCHIVE_ISSUES((short) 0x80c),
	CRASH_REPORT((short) 0x2000),
	CRASH_REPORT_OK((short) 0x2002),
	ERR_UNIMPLEMENTED((short) 0x01),
	ERR_UNSUPPORTED_PROTOCOL_VER((short) 0x03),
	ERR_INVALID_PACKET((short) 0x05),
	ERR_SERVER_TOO_BUSY((short) 0x07),
	ERR_GENERAL_ERROR((short) 0x09),
	ERR_NO_UPDATE((short) 0x81),
	ERR_UNKNOWN_UPD_VER((short) 0x83),
	ERR_WRONG_PASS((short) 0x85),
	ERR_UNKNOWN_DOC((short) 0x87),
	ERR_NO_DOC_UPDATE((short) 0x89),
	ERR_SUBSCRIPTION_EXPIRED((short) 0x8b),
	ERR_INVALID_DOC_VERSION((short) 0x8d),
	ERR_UNKNOWN_FILTER_TYPE((short) 0x8f),
	ERR_INVALID_FILTER_ARG((short) 0x91),
	ERR_UNKNOWN_EXPORT_TYPE((short) 0x93),
	ERR_INVALID_EXPORT_DATA((short) 0x95),
	ERR_UNKNOWN_IMPORT_TYPE((short) 0x97),
	ERR_NO_SUCH_USER_ITEM((short) 0x99),
	ERR_UNKNOWN_DEVICE_TYPE((short) 0x9b),
	ERR_ADDITIONAL_PLUGINS_REQUIRED((short) 0x9d),
	ERR_SUB_DOES_NOT_INCLUDE_DEVICE((short) 0x9f),
	ERR_DEVICE_NOT_ACTIVATED((short) 0xa1),
	ERR_DEVICE_REGISTERED_WITH_OTHER_USER((short) 0xa3),
	ERR_AUTH_EXPIRED((short) 0x0101),
	ERR_USER_ACCOUNT_NOT_ACTIVATED((short) 0x0103),
	ERR_NO_CORE_UPDATE((short) 0x0201),
	ERR_UNKNOWN_CORE_UPD_VER((short) 0x0203),
	ERR_NO_SUCH_PLUGIN((short) 0x0205),
	ERR_CORE_TOO_OLD((short) 0x0207),
	ERR_NO_PLUGIN_UPDATE((short) 0x0209),
	ERR_UNKNOWN_PLUGIN_VER((short) 0x020b),
	ERR_UNKNOWN_PLUGIN_FILTER_TYPE((short) 0x020d),
	ERR_INVALID_PLUGIN_FILTER_ARG((short) 0x020f),
	/**
	 * Fallback for odd codes without their own constant; -1 is odd too, so its isError is true.
	 */
	ERR_REASON_UNKNOWN((short) -1);

	/**
	 * Wire code, matched by valueOf and returned by toShortValue.
	 */
	private short type;
	private String reason;

	private PacketType(short t) {
		this.type = t;
	}

	private PacketType(short t, String reason) {
		this.reason = reason;
	}

	public short toShortValue() {
		return type;
	}

	public boolean isError() {
		return isError(type);
	}

	/**
	 * No constant uses the two-argument constructor, so reason stays null and this returns the
	 * constant name, e.g. "ERR_WRONG_PASS".
	 */
	public String getReason() {
		return reason == null ? this.name() : reason;
	}

	/**
	 * Scans all constants linearly for the code. An unmatched odd code such as 0x0b returns
	 * ERR_REASON_UNKNOWN, and an unmatched even code such as 0x46 throws
	 * UnsupportedMessageException.
	 */
	public static PacketType valueOf(short value)
			throws UnsupportedMessageException {
		PacketType[] v = PacketType.values();
		for (int i = 0; i < v.length; ++i) {
			if (v[i].type == value) {
				return v[i];
			}
		}
		if (isError(value)) {
			return PacketType.ERR_REASON_UNKNOWN;
		}
		throw new UnsupportedMessageException();
	}

	private static boolean isError(short value) {
		// Math.abs works on the short widened to int, so negative codes are tested by magnitude,
		// e.g. -1 gives 1 and counts as an error.
		return (Math.abs(value) % 2) == 1;
	}
}
