package com.lanvebex.catjwsinfra;
