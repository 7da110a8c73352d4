package org.evnevio.appshell
