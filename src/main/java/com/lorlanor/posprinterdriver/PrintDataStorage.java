package com.lorlanor.posprinterdriver;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of byte lines. Every method synchronizes on this instance, so one thread can add while
 * another reads and removes.
 */
public class PrintDataStorage {

    private List<byte[]> dataList;

    public PrintDataStorage() {
        dataList = new ArrayList<>();
    }

    public synchronized void clearData() {
        dataList.clear();
    }

    // Drops the first count lines, those a print thread has sent.
    public synchronized void removeLines(int count) {
        // count must be within 0..size, or subList throws IndexOutOfBoundsException.
        dataList.subList(0, count).clear();
    }

    /**
     * Splits at each '\n' and keeps the newline at the end of its piece, so "ab\ncd" adds "ab\n"
     * and "cd". Bytes after the last newline become their own entry and are not joined with the
     * next call's data. An empty array adds nothing.
     */
    public synchronized void addLine(byte[] data) {
        int lineStart = 0;
        for (int i = 0; i < data.length; i++) {
            if (data[i] == '\n') {
                byte[] line = new byte[i - lineStart + 1];
                System.arraycopy(data, lineStart, line, 0, line.length);
                dataList.add(line);
                lineStart = i + 1;
            }
        }

        // Add any remaining data after the last newline character
        if (lineStart < data.length) {
            byte[] remainingData = new byte[data.length - lineStart];
            System.arraycopy(data, lineStart, remainingData, 0, remainingData.length);
            dataList.add(remainingData);
        }
    }


    // Método para obtener todos los arreglos de datos almacenados
    public synchronized byte[][] getAllData() {
        // The returned array is new, but it holds the same byte arrays that are stored.
        return dataList.toArray(new byte[dataList.size()][]);
    }
    /**
     * Adds the arrays as given, without splitting at newlines.
     */
    public synchronized void addAllLines(byte[][] lines) {
        for (byte[] line : lines) {
            dataList.add(line);
        }
    }

    // Método para verificar si la lista está vacía
    public synchronized boolean isEmpty() {
        return dataList.isEmpty();
    }
}
