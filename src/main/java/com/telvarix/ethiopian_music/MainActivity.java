package com.telvarix.ethiopian_music;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.wooplr.spotlight.SpotlightView;

/**
 * The launcher screen. It joins the ringtone list (ListMain), the category drawer (NavClass), the
 * player bar (RingtonePlayer), and offers the calls those parts make through
 * instance().
 */
public class MainActivity extends AppCompatActivity {

    private static final int REQUEST_CODE_ASK_PERMISSIONS = 123;
    DrawerLayout drawerLayout;
    ActionBarDrawerToggle drawerToggle;
    ListMain listMain;
    NavClass navClass;
    RingtonePlayer ringtonePlayer;

    /**
     * Set in onStart, as Downloads does, so the list and drawer can call back into this activity,
     * and cleared when it is destroyed.
     */
    private static MainActivity inst;

    public static MainActivity instance() {
        return inst;
    }

    @Override
    public void onStart() {
        super.onStart();
        inst = this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.app_name, R.string.app_name);
        drawerLayout.addDrawerListener(drawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        drawerToggle.syncState();

        ringtonePlayer = new RingtonePlayer(this, findViewById(R.id.relativeLayoutPlayer));
        navClass = new NavClass(this, (NavigationView) findViewById(R.id.nav_view));
        listMain = new ListMain(this, (RelativeLayout) findViewById(R.id.relativeLayoutList));
    }

    /**
     * The action bar's search field: a submitted text lists the matching ringtones.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                listMain.loadList(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        menu.add("Search").setActionView(searchView).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /**
     * True when the permission is granted. Otherwise it is asked for and false is returned, so
     * the caller tries again once the user has answered.
     */
    public boolean isPermissionGranted(String permission) {
        if (ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(this, new String[]{permission}, REQUEST_CODE_ASK_PERMISSIONS);
        return false;
    }

    public void closeNavigation() {
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    /**
     * Lists all ringtones again.
     */
    public void home() {
        listMain.loadList("");
    }

    public void openCategory(String id) {
        listMain.loadByCategory(id);
        closeNavigation();
    }

    /**
     * Plays a ringtone of the list, whose path is relative to the server, in the player bar.
     */
    public void play(String url, String title, String imagePath) {
        ringtonePlayer.play(Config.DOMAIN_URL + url, title, imagePath);
    }

    /**
     * The usage id keys the tip, and SpotlightView shows each tip only once.
     */
    public void showTip(View view, String id, String title, String discription) {
        try {
            new SpotlightView.Builder(this)
                    .performClick(true)
                    .headingTvColor(Color.parseColor("#eb273f"))
                    .headingTvSize(32)
                    .headingTvText(title)
                    .subHeadingTvColor(Color.parseColor("#ffffff"))
                    .subHeadingTvSize(16)
                    .subHeadingTvText(discription)
                    .maskColor(Color.parseColor("#dc000000"))
                    .target(view)
                    .dismissOnTouch(true)
                    .usageId(id)
                    .show();
        } catch (Exception ex) {

        }
    }

    @Override
    protected void onDestroy() {
        ringtonePlayer.destroyMediaPlayer();
        if (inst == this) {
            inst = null;
        }
        super.onDestroy();
    }
}
