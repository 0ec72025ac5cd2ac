package com.sollevel.malith.naginimusic;

import androidx.appcompat.app.AppCompatActivity;

// SKELETON: to be written (issue 6)
public class ItemPurchaseActivity extends AppCompatActivity {
}
