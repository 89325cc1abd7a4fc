/*
 * Unchecked exception with no members, visible only inside the recorder package.
 */
package com.torlelin.recorder;

class CommandCancelException extends RuntimeException {

}
