package app.pivo.android.plussdk
