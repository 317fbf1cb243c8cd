/*
 * Declares a handler interface with an int-indexed next call and a close call.
 */
package com.dravivo.connectionbus.retrieve;

public interface IDataRowsRetrieveHandler {

    void next(int index);

    void close();
}
