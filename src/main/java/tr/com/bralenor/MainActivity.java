package tr.com.bralenor;

import com.reactnativenavigation.NavigationActivity;

/** The app's launcher activity: react-native-navigation's activity, which starts React Native. */
public class MainActivity extends NavigationActivity {
}
