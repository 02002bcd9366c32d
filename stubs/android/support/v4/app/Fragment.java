// Stand-in for the app's shrunk copy of the support library's Fragment, under its obfuscated
// member names. It hands every call on to the framework's android.app.DialogFragment, which acts
// as a plain fragment when it is added to a container, so the DialogFragment stand-in is a Fragment.
package android.support.v4.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public class Fragment extends android.app.DialogFragment {
    @Override public final void onCreate(Bundle b) { a(b); }
    @Override public final void onActivityCreated(Bundle b) { d(b); }
    @Override public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) { return a(inflater, container); }
    @Override public final void onResume() { s(); }
    @Override public final void onPause() { t(); }
    @Override public final void onDestroy() { u(); }
    @Override public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) { a(menu, inflater); }
    @Override public final void onPrepareOptionsMenu(Menu menu) { a(menu); }
    @Override public final boolean onOptionsItemSelected(MenuItem item) { return a(item); }
    @Override public final void onActivityResult(int requestCode, int resultCode, Intent data) { a(requestCode, resultCode, data); }

    public void a(Bundle b) { super.onCreate(b); }
    public void d(Bundle b) { super.onActivityCreated(b); }
    public View a(LayoutInflater inflater, ViewGroup container) { return null; }
    public void s() { super.onResume(); }
    public void t() { super.onPause(); }
    public void u() { super.onDestroy(); }
    public void a(Menu menu, MenuInflater inflater) { super.onCreateOptionsMenu(menu, inflater); }
    public void a(Menu menu) { super.onPrepareOptionsMenu(menu); }
    public boolean a(MenuItem item) { return super.onOptionsItemSelected(item); }
    public void a(int requestCode, int resultCode, Intent data) { super.onActivityResult(requestCode, resultCode, data); }

    public final void f(Bundle args) { setArguments(args); }
    public final FragmentActivity h() { Activity a = getActivity(); return (FragmentActivity) a; }
    public final Resources i() { return getResources(); }
    public final boolean j() { return isAdded(); }
    public final void n() { setHasOptionsMenu(true); }
    public final String a(int id) { return getString(id); }
    public final void a(Intent intent) { startActivity(intent); }
    public final void a(Intent intent, int requestCode) { startActivityForResult(intent, requestCode); }
}
