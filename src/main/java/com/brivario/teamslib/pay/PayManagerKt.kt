package com.brivario.teamslib.pay
