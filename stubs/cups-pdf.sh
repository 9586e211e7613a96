#!/usr/bin/env bash
# The printer stand-in: starts CUPS (if it is not running) and makes its PDF printer, which writes each job
# as a PDF file under ~/PDF (or /var/spool/cups-pdf/ANONYMOUS for jobs of other users), the default printer.
set -eu
# lpstat -r exits 0 either way: it tells by what it prints
running() { [ "$(lpstat -r 2>/dev/null)" = "scheduler is running" ]; }
if ! running; then
  /usr/sbin/cupsd
  for i in $(seq 1 30); do running && break; sleep 1; done
fi
lpstat -p PDF >/dev/null 2>&1 || lpadmin -p PDF -v cups-pdf:/ -E -m lsb/usr/cups-pdf/CUPS-PDF_opt.ppd
lpadmin -d PDF
lpstat -d
