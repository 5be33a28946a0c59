/*
 * Stand-in for the support library's activity base under its shrunk name: the same as
 * AppCompatActivity.
 */
package android.support.v7.app;

public class e extends AppCompatActivity {
}
