/*
 * Declares the callbacks that asynchronous work uses to hand back strings and progress values.
 */
package asyncProcess;

public interface AsyncResponse {
    void processFinish(String output);
    void processStringCallBack(String output);
    void processUpdate(int value);
}
