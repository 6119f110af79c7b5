/*
 * Callback contract: a single method that turns an AuthBleRequest into an AuthBleResult.
 */
package com.garmenia.drareria;

import com.garmenia.drareria.bean.AuthBleRequest;
import com.garmenia.drareria.bean.AuthBleResult;

public interface AirStampBleAuthService {
	public abstract AuthBleResult authBle(AuthBleRequest authbleRequest);
}
