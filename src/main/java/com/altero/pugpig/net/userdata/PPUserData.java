package com.altero.pugpig.net.userdata;

import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.RunnableWith;

/**
 * Keeps the details the user gave; the completion gets null, or the error that stopped it.
 */
public interface PPUserData {
    void saveUserData(Dictionary userData, RunnableWith<Exception> completion);
}
