/*
 * Loads a serialized Weka classifier from a file, gunzipping it first when the name ends in ".gz".
 * getClassifier() starts the worker and then calls done(), whose get() blocks until the background
 * load finishes. Load errors are kept and rethrown as IOException to the caller.
 */
package inputprocessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.concurrent.ExecutionException;
import java.util.zip.GZIPInputStream;

import javax.swing.SwingWorker;

import weka.classifiers.AbstractClassifier;

class ClassifierLoader extends SwingWorker<AbstractClassifier, Void>{
    private String filename;
    private AbstractClassifier classifier;
    /**
     * Set on the background thread when loading fails and read by getClassifier() after the
     * blocking get(); a ClassNotFoundException is wrapped so callers only handle IOException.
     */
    private IOException ioException;
    
    public ClassifierLoader(String filename){
        this.filename=filename;
    }
    
    private AbstractClassifier getClassifier(String filename){
        File file = new File(filename);

        try {
            try (InputStream is = file.getName().endsWith(".gz") ? new GZIPInputStream(new FileInputStream(file)) : new FileInputStream(file);
                        ObjectInputStream objectInputStream = new ObjectInputStream(is)) {
                        classifier = (AbstractClassifier)objectInputStream.readObject();
            }
        } catch (ClassNotFoundException e) {
            ioException = new IOException(e);
        } catch (FileNotFoundException e) {
            ioException = e;
        } catch (IOException e) {
            ioException = e;
        }
        // On failure this returns the previous value, which is null on a first load.
        return classifier;
    }
    
    @Override
    protected AbstractClassifier doInBackground() {
        return getClassifier(filename);
    }
    
    @Override
    protected void done() {
        try {
            classifier = get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
    }
    
    protected AbstractClassifier getClassifier() throws IOException{
        // execute() alone would return at once; done() waits through get() so the fields are set
        // before they are checked. SwingWorker also calls done() again on the event dispatch
        // thread.
        execute(); 
        done();
        if(ioException != null)
            throw ioException;
        else
            return classifier;
    }
}
