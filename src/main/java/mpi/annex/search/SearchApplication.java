package mpi.annex.search;

import java.util.ArrayList;

/**
 * Interface for the fairly generic searching.
 */
public interface SearchApplication {
  public ArrayList getDomain();
    
  /**
   * The span is given as a start time and a duration rather than an end time.
   */
  public  void showInViewer(String nodeid,String tier,long startTime,long duration);
    
  //named string values, e.g. to store the state of the search panel.
    
  public void putPersistent(String name,String value);
    
  public String getPersistent(String name);
    
  public void deletePersistent(String name);	
}
