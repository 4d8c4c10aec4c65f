/*
 * Stand-in for the host platform's growable int array.
 */
package beldetia.common.util;

import java.util.Arrays;

public class IntVector {

    private int[] data = new int[8];
    private int size;

    public void addElement(int value) {
        if (size == data.length) {
            data = Arrays.copyOf(data, 2 * size);
        }
        data[size++] = value;
    }

    public int elementAt(int i) {
        if (i >= size) {
            throw new ArrayIndexOutOfBoundsException(i);
        }
        return data[i];
    }

    public int get(int i) {
        return elementAt(i);
    }

    public void removeElementAt(int i) {
        elementAt(i);
        System.arraycopy(data, i + 1, data, i, --size - i);
    }

    public int size() {
        return size;
    }

    public int[] toArray() {
        return Arrays.copyOf(data, size);
    }
}
