/*
 * Maps 0, 1 or 2 to 1, 2 or 3; any other value, such as 5, gives 1.
 */
package app.certs;

public abstract class SlotLookup
{
    static int find(int i)
    {
        for (int index : new int[]{1, 2, 3})
        {
            if (index - 1 == i)
            {
                return index;
            }
        }
        return 1;
    }
}
