// Stand-in for the EaseMob 2.x chat SDK's com.easemob.exceptions.EaseMobException: a chat call
// that cannot be done.
package com.easemob.exceptions;

public class EaseMobException extends Exception {

    public EaseMobException(String message) {
        super(message);
    }
}
