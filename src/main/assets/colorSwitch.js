sarga();
