package jvrp.util;

import java.io.Serializable;

public class JMException extends Exception implements Serializable {
    
    /**
     * Constructor.
     * Creates a new instance of <code>JMException</code> with the indicated
     * message.
     *
     * @param message the message of the exception
     */
    public JMException(String message){
        super(message);
    }
}
