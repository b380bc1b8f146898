/*
 * Holds what an API handler returns: the info object that Action.printf writes, and the content
 * type that decides how printf encodes it. The result map and the encryption flag are only stored
 * and returned here.
 */
package com.ellerel.lingxe.api;

import java.util.Map;

public class ActionResult {
  private Map<String, Object> result;
  private boolean isEncryption;
  private int resultContentType;
  
  //API返回的具体内容单独放在这里
  private Object info;

  public boolean isEncryption() {
      return isEncryption;
  }

  public void setEncryption(boolean isEncryption) {
      this.isEncryption = isEncryption;
  }

  public Map<String, Object> getResult() {
      return result;
  }

  public void setResult(Map<String, Object> result) {
      this.result = result;
  }

  public int getResultContentType() {
      return resultContentType;
  }

  public void setResultContentType(int resultContentType) {
      this.resultContentType = resultContentType;
  }

  public Object getInfo() {
      return info;
  }

  public void setInfo(Object info) {
      this.info = info;
  }
}
