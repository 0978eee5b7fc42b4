// Stand-in for Smaato SOMA UserSettings: targeting data sent with a request.
package com.smaato.soma.internal.requests.settings;

public class UserSettings {
    public enum Gender {
        MALE
    }

    int age;
    Gender gender;

    public void setAge(int age) {
        this.age = age;
    }

    public void setUserGender(Gender gender) {
        this.gender = gender;
    }
}
