/*
 * Four import stages, from NONE through NEED_TO_IMPORT and STARTED to IMPORTED.
 */
package com.cyrolor.e.models;

public enum ImportStateEnum {
  NONE, NEED_TO_IMPORT, STARTED, IMPORTED
}
