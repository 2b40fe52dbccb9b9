/*
 * Builds an exception message that puts the country preference (default "OT") before the message
 * and the cause's message; cause must be non-null.
 */
package com.evlario.funny.free;

import com.evlario.funny.free.reference.RingtonePreferences;

public class RingtoneException extends Exception {

  public RingtoneException(String message, Throwable cause) {
    super("Country: " + RingtonePreferences.getInstance().getString(RingtonePreferences.ReferenceKey.COUNTRY_KEY, "OT") +
            " msg: " + message + " " + cause.getMessage(), cause);
  }
}
