package com.torlelin.device.android.minicap;

/**
 * Wire status codes; each constant's ordinal is its code, so the order must not change.
 */
enum ErrorCode      {
		E_NO_ERROR,
		E_NOT_MODIFIED,
		E_DISPATCH_FAILED,
		E_ILLEGAL_ARGUMENT,
		E_OPERATION_FAILED,
		E_NOT_YET_READY,
		E_MODIFIED,
		E_NOT_GIVEN,
		E_UNHANDLED_ERROR,
		E_EXCEPITON_IN_READING
	;
	
	private int value = this.ordinal();
	
	public String toString() {
		return name() + '(' + value + ')';
	}
	
	/**
	 * A code that matches no ordinal returns E_UNHANDLED_ERROR.
	 */
	public static ErrorCode fromCode(int i) {
		for (ErrorCode v : values())
			if (v.ordinal() == i)
				return v;
		
		// unknown codes are reported through E_UNHANDLED_ERROR, which remembers the last raw code
		ErrorCode.E_UNHANDLED_ERROR.value = i;
		return ErrorCode.E_UNHANDLED_ERROR;
	}
}
