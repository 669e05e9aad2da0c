/*
 * Declares an abstract class with no state: subclasses supply b, which returns another a_2, and
 * six overloads named a.
 */
package android.a;

public abstract class a_2 {
    public abstract a_2 b(int i);

    public abstract void a(CharSequence text);
    public abstract void a(int AttrIndex);
    public abstract void a(float Lentting, int BaseColor, int Shade, int FontCode);
    public abstract void a(int first, int second, int third, int fourth, int fifth, int sixth);
    public abstract void a(String str);

    public abstract void a();
}
