package pritano;

import java.util.Timer;
import java.util.TimerTask;

public class PritaNo {
    /**
     * Set to true by TimeoutTask on the timer thread and polled by sendAndReceiveData; reset at
     * the start of each call.
     */
    volatile boolean timeIsUp = false;
    /**
     * Task from the latest startTimer call, kept so the read loop can cancel it once a reply is
     * complete.
     */
    private TimerTask timeoutTimerTask = null;
    /**
     * Timer from the latest startTimer call, cancelled once the wait for the reply is over so its
     * thread ends.
     */
    private Timer timeoutTimer = null;

    static
    {
        // Loaded once when the class is initialised; every native method below needs it, and a
        // failed load makes the class unusable.
        System.loadLibrary("cardbuscpp");
    }


// Handle-related

    private native int openHandle(int device_number);

    private native void closeHandle();


// Real communication-related

    private native int readMemory32bitFixAddr(
                int address,
                int noOfBytesToRead,
                byte[] bufferForReadValues,
                String[] errorMessageStringArray
    );

    private native int readIo8bitFixAddr(
                int address,
                int noOfBytesToRead,
                byte[] bufferForReadValues,
                String[] errorMessageStringArray
    );

    private native int writeMem32bitFixAddr(
                int address,
                int noOfBytesToWrite,
                byte[] bufferWithValuesToWrite,
                String[] errorMessageStringArray
    );

    private native int writeIo8bitFixAddr(
                int address,
                int noOfBytesToWrite,
                byte[] bufferWithValuesToWrite,
                String[] errorMessageStringArray
    );

    public boolean getHandle(int device_number) {
        // Only a positive result counts as success; zero and negative results give false.
        return openHandle(device_number) > 0;
    }


    public void disposeHandle() {
        closeHandle();
    }



    public int readMemoryFixAddr32bit(
                int address,
                int noOfBytesToRead,
                byte[] bufferForReadValues
    ) throws
            PritanoNoHandleException,
            PritanoBadParameterException,
            UnknownPritanoErrorException {
        // The native call may fill up to three message strings; unfilled slots stay null and are
        // passed to the exception as null.
        String [] errorMessageStringArray = new String[3];
        int status = readMemory32bitFixAddr(address,
                                           noOfBytesToRead,
                                           bufferForReadValues,
                                           errorMessageStringArray);


        // Status mapping: -1 to -4 and -12 to -16 mean bad parameter, -10 means no handle, and
        // -100 means an unknown error. Any other negative value is returned unchanged, as is a
        // non-negative byte count.
        boolean isReadError = (-4 <= status) & (status < 0); 
        boolean isWriteError =  (-16<=status) & (status < -11);

        if(isReadError | isWriteError) {
            throw new PritanoBadParameterException(
	                                    errorMessageStringArray[0],
                                        errorMessageStringArray[1],
	                                    errorMessageStringArray[2]
            		);
        } else if(status == -10) {
            throw new PritanoNoHandleException(
                                        errorMessageStringArray[0],
                                        errorMessageStringArray[1],
                                        errorMessageStringArray[2]
		    );
        } else if(status == -100) {
          	throw new UnknownPritanoErrorException(
                                        errorMessageStringArray[0],
                                        errorMessageStringArray[1],
                                        errorMessageStringArray[2]
            );
        }

        return status;
    }
  

    public int readIoFixAddr8bit(
                int address,
                int noOfBytesToRead,
                byte[] bufferForReadValues
    ) throws
            PritanoNoHandleException,
            PritanoBadParameterException,
            UnknownPritanoErrorException {
        String [] errorMessageStringArray = new String[3];
        int status = readIo8bitFixAddr(
			address,
			noOfBytesToRead,
			bufferForReadValues,
			errorMessageStringArray
	);
        
        boolean isReadError = (-4 <= status) & (status < 0); 
        boolean isWriteError =  (-16<=status) & (status < -11);

        if(isReadError | isWriteError) {
          	throw new PritanoBadParameterException(
                            errorMessageStringArray[0],
                            errorMessageStringArray[1],
                            errorMessageStringArray[2]
			 );
        } else if(status == -10) {
          	throw new PritanoNoHandleException(
                            errorMessageStringArray[0],
                            errorMessageStringArray[1],
                            errorMessageStringArray[2]
            );
        } else if(status == -100) {
          	throw new UnknownPritanoErrorException(
	                            errorMessageStringArray[0],
	                            errorMessageStringArray[1],
	                            errorMessageStringArray[2]
	        );
        }

        return status;
    }


    public int writeMemFixAddr32bit(        
            int address,
            int noOfBytesToWrite,
            byte[] bufferWithValuesToWrite)throws PritanoNoHandleException, PritanoBadParameterException, UnknownPritanoErrorException {
        String [] errorMessageStringArray = new String[3];
        int status = writeMem32bitFixAddr(address,noOfBytesToWrite,bufferWithValuesToWrite,errorMessageStringArray);

        boolean isReadError = (-4 <= status) & (status < 0); 
        boolean isWriteError =  (-16<=status) & (status < -11);

        if(isReadError | isWriteError) {
          	throw new PritanoBadParameterException(errorMessageStringArray[0],errorMessageStringArray[1],errorMessageStringArray[2]);
        } else if(status == -10) {
          	throw new PritanoNoHandleException(errorMessageStringArray[0],errorMessageStringArray[1],errorMessageStringArray[2]);
        } else if(status == -100) {
          	throw new UnknownPritanoErrorException(errorMessageStringArray[0],errorMessageStringArray[1],errorMessageStringArray[2]);
        }

        return status;
    }



    public int writeIoFixAddr8bit(
        int address,
        int noOfBytesToWrite,
        byte[] bufferWithValuesToWrite
       ) throws PritanoNoHandleException, PritanoBadParameterException, UnknownPritanoErrorException {
        String [] errorMessageStringArray = new String[3];
        int status = writeIo8bitFixAddr(address,noOfBytesToWrite,bufferWithValuesToWrite,errorMessageStringArray);

        boolean isReadError = (-4 <= status) & (status < 0); 
        boolean isWriteError =  (-16<=status) & (status < -11);

        if(isReadError | isWriteError) {
          	throw new PritanoBadParameterException(errorMessageStringArray[0], errorMessageStringArray[1],errorMessageStringArray[2]);
        } else if(status == -10) {
           	throw new PritanoNoHandleException(errorMessageStringArray[0],errorMessageStringArray[1],errorMessageStringArray[2]);
        } else if(status == -100) {
          	throw new UnknownPritanoErrorException(errorMessageStringArray[0], errorMessageStringArray[1], errorMessageStringArray[2]);
        }       
        
        return status;
    }
    


// Additional methods - may use public methods of this class

    /**
     * This method sends a string via pritano.
     */
    public void sendData(
            String messageToBeSent
    ) throws PritanoNoHandleException {
    		
    	String [] errorMessageStringArray = new String[3];
        int status = 0;
        int address = 0;
        int len = 0;
        // get values to be written from input string
        byte[] valuesToBeWritten = messageToBeSent.getBytes();
        // create a byte array large enough for the message plus CR (0x0D) and LF (0x0A)
        byte[] finalValuesToBeWritten = new byte[valuesToBeWritten.length + 2];
        // CR and LF are appended after the message bytes, so "AB" is sent as 4 bytes.
        byte[] crLfValues = { 0x0D, 0x0A };

        // merge the two arrays
        System.arraycopy(valuesToBeWritten, 0, finalValuesToBeWritten, 0,
                valuesToBeWritten.length);
        System.arraycopy(crLfValues, 0, finalValuesToBeWritten,
                valuesToBeWritten.length, crLfValues.length);
        // write values to pritano
        // if number of bytes written < len then continue writing
        len = finalValuesToBeWritten.length;
        // Bytes not yet written are shifted to the front and retried at address 0. With 4 bytes
        // and a first result of 3, the last byte moves to index 0 and len becomes 1. A negative
        // status ends the loop and is thrown below.
        while (len > 0) {
            status =writeIoFixAddr8bit(address, len, finalValuesToBeWritten);
            if (status < 0) {
                break;
            }
            System.arraycopy(finalValuesToBeWritten, status,
                    finalValuesToBeWritten, 0, len - status);
            len = len - status;
        }
        if (status < 0) {
            throw new PritanoNoHandleException(errorMessageStringArray[0],errorMessageStringArray[1],errorMessageStringArray[2]);
        }
    }

    /**
     * This method sends a string via pritano and gives back the response
     * string (the text after '@' up to CR or LF). The timeOutValue parameter
     * is given in milliseconds; "Timeout" is returned if no complete response
     * arrives in time.
     */

    public String sendAndReceiveData(
            String messageToBeSent,
            int timeOutValue
    ) throws PritanoNoHandleException {
        int status = 0;
        int address = 0;
        String responseMessage = "";
        int i = 0;
        byte[] valuesRead = new byte[256]; // buffer for read values
        boolean atFound = false;
        boolean endOfMessageDetected = false;

        // The message is sent before the timer starts, so the timeout only covers the wait for the
        // reply.
        sendData(messageToBeSent);
        // A timeout from an earlier call may have left this true.
        timeIsUp = false;
        startTimer(timeOutValue);

        while (!endOfMessageDetected && !timeIsUp) {
            // A missing handle during a read is swallowed and polling continues until the timeout.
            // Other exceptions from the read leave this method.
            try{
            // Each read reuses the 256-byte buffer from index 0; status is the number of bytes
            // received.
            status = readIoFixAddr8bit(address, valuesRead.length, valuesRead);

            for (i = 0; i < status && !endOfMessageDetected; i++) {
                if (status > 0) {
                    // Bytes before the first '@' are skipped, and the '@' itself is not part of
                    // the response.
                    if (atFound) {
                        if ((valuesRead[i] == 0x0D) || (valuesRead[i] == 0x0A)) {
                            endOfMessageDetected = true;
                            // Stops the pending task so it does not set the flag after the reply
                            // is complete.
                            timeoutTimerTask.cancel();
                        } else {
                            // The cast sign-extends the byte, so only bytes 0x00 to 0x7F map to
                            // the same character.
                            responseMessage += (char) valuesRead[i];
                        }
                    } else if (valuesRead[i] == '@') {
                        atFound = true;
                    }
                }
            }
            }catch(PritanoNoHandleException e){
                
            }
        }
        timeoutTimer.cancel();
        // A partial reply is discarded on timeout, so a caller cannot tell a timeout from a device
        // that replies "Timeout".
        if (!endOfMessageDetected && timeIsUp) {
            responseMessage = "Timeout";
        }
        return responseMessage;
    }

    /**
     * This methods starts a timer which sets the 'time is up' flag of this
     * pritaNo object. With this tool you decide how long someone
     * will wait for a response.
     */

    private void startTimer(long waitForResponseTime) {
        // A new task and Timer are created on every call; sendAndReceiveData cancels the Timer
        // when it stops waiting. The timer's thread is a daemon, so it does not keep the JVM alive
        // once the caller is done.
        timeoutTimerTask = new TimeoutTask(this);
        timeoutTimer = new Timer(true);

        // The delay is in milliseconds; a negative value makes schedule throw
        // IllegalArgumentException.
        timeoutTimer.schedule(timeoutTimerTask, waitForResponseTime);
    }

}
