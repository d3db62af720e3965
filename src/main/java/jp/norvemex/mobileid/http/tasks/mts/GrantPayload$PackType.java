package jp.norvemex.mobileid.http.tasks.mts;

public enum GrantPayload$PackType {
	CORE(0), DEFAULT(1), STANDARD(2);

	private int type;

	GrantPayload$PackType(int value) {
		type = value;
	}

	public int getType() {
		return type;
	}

	/**
	 * Gives the wire names sent as x-type. "UNSET" is unreachable for these three constants.
	 */
	public String toString() {
		switch (type) {
		case 0:
			return "CORE";
		case 1:
			return "DEFAULT_DRM";
		case 2:
			return "STANDARD";
		}
		return "UNSET";
	}

}
